/*
 * Feeds an app widget list with the event instances of the next seven days, grouped under day
 * headers. onDataSetChanged must run first: it replaces the instances cursor, caches one color per
 * folder and has calculateDays turn the cursor into mRowInfo, a flat list of day headers and
 * cursor positions. getViewAt walks that list, building headers with getDayTitleView and event
 * rows with getDayViewAt, which reads the cursor row, looks up the folder color and formats it
 * through updateView. The cursor, row list, color cache and today's day number are shared state,
 * rebuilt together on each data change.
 */
package com.rentebex.sonyericsson.mail.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.calendar.EditEvent;
import com.rentebex.sonyericsson.mail.widget.external.provider.EasExternalsMetaData;
import com.rentebex.sonyericsson.mail.widget.external.provider.helper.ExternalColorTables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class StackRemoteViewsFactoryforCalendar
implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Text color for an event whose folder has no cached color, and for a row that could not be
     * read from the cursor.
     */
    public static final int DEFAULT_COLOR = 0xffbd30ff;
    /**
     * Columns of the instances query; getDayViewAt and calculateDays look each one up by name, so
     * dropping a column here makes getColumnIndexOrThrow throw.
     */
    private static final String[] mProjection = new String[] {
        "cal_instances._id",
        "allday",
        "utc_begin",
        "utc_end",
        "folder_rowid",
        "title",
        "rrule",
        "reminder",
        "eventLocation",
        "event_id",
        "start_day",
        "end_day",
    };
    public static final String[] colorProjection = new String[] {
        "color",
        "folder_rowid",
    };
    private Context mContext;
    /**
     * Owned by this factory: closed before each requery and in onDestroy.
     */
    private Cursor mCursor;
    /**
     * One color per distinct folder_rowid of the current cursor, refilled by setColorTable and
     * searched by getColor.
     */
    List<ItemColorData> mColorData = new ArrayList<ItemColorData>();
    /**
     * Local Julian day of the last calculateDays run; getDayTitleView compares header days to it
     * to label today.
     */
    private int mTodayJulianDay;
    /**
     * Display order, where each entry is a day header or a cursor position, built by
     * calculateDays; null until the first data load.
     */
    private ArrayList<RowInfo> mRowInfo;

    /**
     * Row kinds of RowInfo: TYPE_DAY rows carry a Julian day, TYPE_MEETING rows carry a cursor
     * position.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_MEETING = 1;

    /**
     * The intent is not read; only the context is kept, for resources, the content resolver and
     * layouts.
     */
    public StackRemoteViewsFactoryforCalendar(Context context, Intent intent) {
        mContext = context;
    }

    public void onCreate() {
    }

    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Counts display rows, headers included, once mRowInfo exists; the raw cursor count is used
     * only before the first calculateDays, and 0 when neither exists.
     */
    public int getCount() {
        //return the number of instances found
        return mRowInfo != null ? mRowInfo.size() : mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Dispatches on the row type stored in mRowInfo; an out-of-range position or a missing row
     * list yields null rather than throwing.
     */
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        if (mRowInfo != null && position >= 0 && mRowInfo.size() > position) {
            if (mRowInfo != null) {
                RowInfo row = mRowInfo.get(position);
                if (row.mType == TYPE_DAY)
                {
                    rv = getDayTitleView(row);
                }
                else if (row.mType == TYPE_MEETING)
                {
                    // For a meeting row mData is the cursor position, so the same event can appear
                    // under several headers.
                    rv = getDayViewAt(row.mData);
                }
            } else {
                rv = getDayViewAt(position);
            }
        }
        return rv;
    }

    public RemoteViews getDayTitleView(RowInfo row) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.calendar_widget_title_item);
        long now = System.currentTimeMillis();
        Time date = new Time();
        date.set(now);
        // setJulianDay moves the Time to the start of that local day and returns it in
        // milliseconds; the value is used only to format headers other than today.
        long millis = date.setJulianDay(row.mData);
        String when;
        // Calculate title of day view
        int flags = 532;
        // Today gets the localized agenda_today label instead of a date; other days add one more
        // flag bit before DateUtils formats the date.
        if (row.mData == mTodayJulianDay) {
            when = (String)mContext.getResources().getText(R.string.agenda_today);
            rv.setTextViewText(R.id.date, when);
        } else {
            flags |= 2;
            when = DateUtils.formatDateTime(mContext, millis, flags);
            rv.setTextViewText(R.id.date, when);
        }
        return rv;
    }

    /**
     * Reads the event at the given cursor position and builds its row with a click fill-in. If the
     * cursor cannot move there, defaults are rendered: the no-title label, -1 times, DEFAULT_COLOR
     * and no reminder.
     */
    public RemoteViews getDayViewAt(int position) {
        RemoteViews rv = null;
        long rId = -1;
        String rrule = "";
        String title = "";
        String location = "";
        long start = -1;
        long end = -1 ;
        boolean allday = false;
        long folderId = -1;
        int reminderValue = -1;
        boolean isArlam = false;
        int itemColor = DEFAULT_COLOR;

        if (mCursor == null) {
            return null;
        }

        if (mCursor.moveToPosition(position)) {
            // Handles the data
            rId = mCursor.getLong(mCursor.getColumnIndex("event_id"));
            rrule = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("rrule"));
            title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
            location = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("eventLocation"));
            start = mCursor.getLong(mCursor.getColumnIndexOrThrow("utc_begin"));
            end = mCursor.getLong(mCursor.getColumnIndexOrThrow("utc_end"));
            allday = mCursor.getInt(mCursor
                    .getColumnIndexOrThrow("allday")) != 0;
            folderId = mCursor
            .getLong(mCursor.getColumnIndexOrThrow("folder_rowid"));
            // A null reminder column leaves reminderValue at -1, which updateView treats as no
            // reminder, so the reminders group is hidden.
            isArlam = !mCursor.isNull(mCursor
                    .getColumnIndexOrThrow("reminder"));
            if (isArlam) {
                reminderValue = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("reminder"));

            }
            // The color comes from the cache filled in onDataSetChanged; folders missing from it
            // fall back to DEFAULT_COLOR.
            itemColor = getColor(folderId);
        }
        rv = updateView(mContext, title, location, start, end, allday,
                itemColor, reminderValue, rrule, rId);

        // Fill in the click intent template of the collection view item.
        Bundle extras = new Bundle();
        // These extras are merged into the list's pending intent template when the row is tapped,
        // passing on the instance time range and the folder and event row ids.
        extras.putLong("beginTime", start);
        extras.putLong("endTime", end);
        extras.putLong("FolderRowId", folderId);
        extras.putLong("ItemRowId", rId);

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        // Each event row waits 10 ms before it is returned; an interrupt is only printed, and the
        // row is still returned.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Fills the event layout with the repeat icon, the title in the folder color, the formatted
     * time range, the location and the reminder label. The context argument supplies resources and
     * date formatting, while mContext supplies the package name and the 24-hour setting.
     */
    public RemoteViews updateView(Context context, String title, String loc, long begin,
            long end, boolean allDay, int itemColor, int alarmMinute, String rrule, long rId) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.calendar_widget_item);
        Resources r = context.getResources();
        // Any non-null recurrence rule, even an empty one, shows the repeat icon.
        if (rrule != null) {
            rv.setViewVisibility(R.id.repeat_icon, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.repeat_icon, View.GONE);
        }
        String titleName = title;
        if (titleName == null || titleName.length() == 0) {
            titleName = r.getString(R.string.no_title_label);
        }
        rv.setTextViewText(R.id.event_title,titleName);
        rv.setTextColor(R.id.event_title, itemColor);
        int flags;
        String when;
        // All-day and timed events use different flag bits; FORMAT_24HOUR is added when the device
        // clock is set to 24-hour.
        flags = 512;
        if (allDay)
        {
            flags |= 0x12;
        }
        else
        {
            flags |= 0x11;
        }
        if (DateFormat.is24HourFormat(mContext)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        when = DateUtils.formatDateRange(context, begin, end, flags);
        rv.setTextViewText(R.id.when, when);
        //show location
        if (loc == null || loc.length() == 0) {
            rv.setViewVisibility(R.id.where, View.INVISIBLE);
        } else {
            rv.setTextViewText(R.id.where, loc);
            rv.setViewVisibility(R.id.where, View.VISIBLE);
        }
        // -1 is the no-reminder marker from getDayViewAt; any other minute count is turned into a
        // text label by EditEvent.
        if (alarmMinute != -1)
        {
            String mReminderMinOrHourOrDay = EditEvent.constructReminderLabel(context,
                    alarmMinute, true);
            rv.setTextViewText(R.id.reminder, mReminderMinOrHourOrDay);
            rv.setViewVisibility(R.id.reminders, View.VISIBLE);
        }
        else
        {
            rv.setViewVisibility(R.id.reminders, View.GONE);
        }
        return rv;
    }

    /**
     * Returning null lets the framework show its default loading view.
     */
    public RemoteViews getLoadingView() {
        return null;
    }

    /**
     * Two layouts are used: the day header and the event item.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Ids are the row positions in mRowInfo.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Rebuilds all shared state for a window starting now. The window ends at start + 604,799,999
     * ms, one millisecond short of seven days, and is sent as start/end in the instances URI.
     * Order matters: the old cursor is closed first, setColorTable reads the new cursor before
     * calculateDays, and the window's first and last local Julian days bound the grouping.
     */
    public void onDataSetChanged() {
        if (mCursor != null) {
            mCursor.close();
        }
        //get current time
        long startTimeMillis = System.currentTimeMillis();
      //get (current time + 7days)date
        long endTimeMillis = startTimeMillis + (7*24*60*60*1000-1);
        //create a uri for instances
        Uri uri = Uri.withAppendedPath(EasExternalsMetaData.Instances.CONTENT_URI,
                startTimeMillis + "/" + endTimeMillis);
        //sortorder to list by startday and start time
        String sortOrder = "start_day ASC, allday DESC, utc_begin ASC";
      //query the calendar instances
        mCursor = mContext.getContentResolver().query(uri, mProjection,
                null, null, sortOrder);

        setColorTable(mCursor);

            Time time = new Time();
            time.set(startTimeMillis);
            // Julian days are taken with the local gmtoff, so header days follow the device's
            // local calendar day.
            int startTimeDay = Time.getJulianDay(startTimeMillis, time.gmtoff);
            int endTimeDay = Time.getJulianDay(endTimeMillis, time.gmtoff);
            // Clearing first means a null query result leaves an empty list, and getCount then
            // returns 0.
            if (mRowInfo != null) {
                mRowInfo.clear();
            }

        calculateDays(mCursor,startTimeDay,endTimeDay);
    }

    /**
     * Scans every row and fetches a color from ExternalColorTables only for the first row of each
     * folder_rowid, so the provider is queried once per distinct folder. Example: folders 3, 3, 7
     * yield two lookups and two entries. A null cursor leaves the previous cache untouched.
     */
    public void setColorTable(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        ExternalColorTables colorTable = new ExternalColorTables();
        int itemCount = cursor.getCount();
        boolean isSetData = false;
        mColorData.clear();
        for (int i = 0; i < itemCount; i++) {
            if (cursor.moveToPosition(i)) {
                ItemColorData itemColorData = new StackRemoteViewsFactoryforCalendar.ItemColorData();
                long folderArrayId = cursor
                .getLong(cursor.getColumnIndexOrThrow("folder_rowid"));
                for (int j = 0; j < mColorData.size(); j++) {
                    ItemColorData tempItemColorData = mColorData.get(j);
                    if (tempItemColorData.folderId == folderArrayId) {
                        isSetData = true;
                    }
                }
                if (!isSetData) {
                    int color = colorTable.getColor(mContext.getContentResolver(), folderArrayId);
                    itemColorData.folderId = folderArrayId;
                    itemColorData.color = color;
                    mColorData.add(itemColorData);
                }
                // The duplicate flag must be reset for each row, otherwise every later new folder
                // would be skipped.
                isSetData = false;
            }
        }
    }

    /**
     * Linear search of the cache: the first matching folder wins, and DEFAULT_COLOR is returned
     * otherwise.
     */
    public int getColor(long folderId) {
        int result = DEFAULT_COLOR;
        for (int i = 0; i < mColorData.size(); i++) {
            ItemColorData itemColorData = mColorData.get(i);
            if (itemColorData.folderId == folderId) {
                result = itemColorData.color;
                break;
            }
        }
        return result;
    }

    /**
     * Immutable display row whose mData is read according to mType.
     */
    private static class RowInfo {
        final int mType;
        final int mData;

        RowInfo(int type, int data) {
            this.mType = type;
            this.mData = data;
        }
    }

    /**
     * A multi-day event that may be repeated under later headers: its cursor position, last day
     * and all-day flag.
     */
    private static class MultipleDayInfo {
        final int mPosition;
        final int mEndDay;
        final boolean mAllDay;
        MultipleDayInfo(int position, int endDay, boolean allDay) {
            this.mPosition = position;
            this.mEndDay = endDay;
            this.mAllDay = allDay;
        }
    }

    /**
     * Walks the start_day-sorted cursor and emits a header whenever the start day changes, then
     * the event. Events starting before the window are filed under startTimeDay. Events with
     * endDay > startDay are remembered; on each following day up to the next start day, and after
     * the last row up to endTimeDay, still-running all-day ones are repeated under that day's
     * header. Example: window 100..106, an all-day event at position 0 spanning 100..102 and a
     * timed event at 1 on day 102 give H100, M0, H101, M0, H102, M0, M1.
     */
    public void calculateDays(Cursor cursor, int startTimeDay, int endTimeDay) {

        // Group events by days
        if (cursor != null) {
            ArrayList<RowInfo> rowInfo = new ArrayList<RowInfo>();
            int prevStartDay = -1;

            //calculate today julian day
            Time time = new Time();
            long currentMillis = System.currentTimeMillis();
            time.set(currentMillis);
            // Recomputed on every refresh, so the today label follows the current date.
            mTodayJulianDay = Time.getJulianDay(currentMillis, time.gmtoff);

            LinkedList<MultipleDayInfo> multipleDayList = new LinkedList<MultipleDayInfo>();
            int cursorCount = cursor.getCount();
            for (int i = 0; i < cursorCount; i++) {
                boolean allDay = false;
                if (cursor.moveToPosition(i)) {
                    int allDayInt = cursor.getInt(cursor.getColumnIndex("allday"));
                    if (allDayInt != 0) {
                        allDay = true;
                    }

                    int startDay = cursor.getInt(cursor.getColumnIndex("start_day"));
                    int endDay = cursor.getInt(cursor.getColumnIndex("end_day"));
                    // Started before the window: only one header, for the window's first day, is
                    // emitted, since prevStartDay is set to that day.
                    if (startTimeDay > startDay) {
                        if (prevStartDay == -1) {
                            rowInfo.add(new RowInfo(TYPE_DAY, startTimeDay));
                        }
                        prevStartDay = startTimeDay;
                        rowInfo.add(new RowInfo(TYPE_MEETING, i));
                    } else {
                        if (startDay != prevStartDay) {
                            if (prevStartDay == -1) {
                                rowInfo.add(new RowInfo(TYPE_DAY, startDay));
                            } else {
                                boolean dayHeaderAdd = false;
                                // Fills skipped days: for each day after the previous header up to
                                // this start day, running all-day events get that day's header and
                                // a repeat row.
                                for (int j = prevStartDay + 1; j <= startDay; j++) {
                                    dayHeaderAdd = false;
                                    Iterator<MultipleDayInfo> iterator = multipleDayList.iterator();
                                    while (iterator.hasNext()) {
                                        // Add items for each multiple day events.
                                        MultipleDayInfo multipleDay = iterator.next();
                                        if (multipleDay.mAllDay &&
                                                multipleDay.mEndDay >= j) {
                                            if (!dayHeaderAdd) {
                                                rowInfo.add(new RowInfo(TYPE_DAY, j));
                                                dayHeaderAdd = true;
                                            }
                                            rowInfo.add(new RowInfo(TYPE_MEETING, multipleDay.mPosition));
                                        } else {
                                            // A timed multi-day event, or an all-day one that has
                                            // ended, is removed the first time it is checked, so
                                            // it is not repeated again.
                                            iterator.remove();
                                        }
                                    } // while
                                } // for
                                // dayHeaderAdd reflects only j == startDay because it resets for
                                // each day; if no repeat created that header, it is added now.
                                if (!dayHeaderAdd) {
                                    rowInfo.add(new RowInfo(TYPE_DAY, startDay));
                                }

                            }
                            prevStartDay = startDay;
                        }
                        rowInfo.add(new RowInfo(TYPE_MEETING, i));
                    }

                    // An end_day beyond start_day marks a multi-day event to consider on later
                    // days.
                    if (endDay > startDay) {
                        multipleDayList.add(new MultipleDayInfo(i, endDay, allDay));
                    }
                }
            }
            // After the last row, all-day events still running are repeated through the rest of
            // the window; days without any event get no header. Skipped for an empty cursor, where
            // prevStartDay stays -1.
            if (prevStartDay > 0) {
                for (int j = prevStartDay + 1; j <= endTimeDay; j++) {
                    boolean dayHeaderAdd = false;
                    Iterator<MultipleDayInfo> iterator = multipleDayList.iterator();
                    while (iterator.hasNext()) {
                        MultipleDayInfo multipleDay = iterator
                        .next();
                        if (multipleDay.mAllDay &&
                                multipleDay.mEndDay >= j) {
                            if (!dayHeaderAdd) {
                                rowInfo.add(new RowInfo(TYPE_DAY, j));
                                dayHeaderAdd = true;
                            }
                            rowInfo.add(new RowInfo(TYPE_MEETING, multipleDay.mPosition));
                        } else {
                            iterator.remove();
                        }
                    } // while
                } // for
            }// if
            // Replaces the list in one assignment; an empty cursor gives an empty list and a count
            // of 0.
            mRowInfo = rowInfo;
        } // cursor
    }
    /**
     * Cache entry pairing a folder_rowid with its display color.
     */
    static final class ItemColorData {
        public long folderId;
        public int color;
    }
}
