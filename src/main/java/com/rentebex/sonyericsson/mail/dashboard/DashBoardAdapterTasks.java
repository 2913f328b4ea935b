/*
 * Renders task rows. The first line shows the subject: it is struck through and greyed when the
 * task is complete, and drawn in an overdue colour when its due date is before today. The second
 * line shows the start and due dates. Init fixes the start of today, the parser for the stored
 * timestamp text and the importance bitmaps once per adapter. DrawItem clears a shared buffer,
 * lets makeDisplayDate fill it and return the parsed due date, then applies colours, importance
 * and reminder icons by column name.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DashBoardAdapterTasks extends DashBoardAdapter {
    private static final String TAG = DashBoardAdapterTasks.class
            .getSimpleName();

    /**
     * The holder also saves the subject line's original colour list, so incomplete rows can
     * restore it after a completed row has recoloured the recycled view.
     */
    static class ItemCacheTasks extends ItemCache {
        public ImageView importanceView;
        public ImageView reminderView;
        public ColorStateList subjectColors;
    }

    private Date mNowDate;
    private DateFormat mSystemDateFormat;
    private DateFormat mTasksDateTimeFormat;
    private StringBuffer mDateBuffer;
    private Bitmap mHighImportanceBm;
    private Bitmap mLowImportanceBm;

    public DashBoardAdapterTasks(Context context, int layout) {
        super(context, layout);
        Init(context);
    }

    public DashBoardAdapterTasks(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
        Init(context);
    }

    void textName() {
        Log.d(TAG, "DashBoardAdapterTasks");
    }

    void Init(Context context) {
        mDateBuffer = new StringBuffer(64);

        // Sets mNowDate to local midnight of the day the adapter was built. The last step drops
        // the leftover milliseconds; for example, a time ending in 457 ms loses those 457. Overdue
        // checks compare against this fixed value, so it does not advance if the adapter outlives
        // the day.
        mNowDate = new Date();
        mNowDate.setHours(0);
        mNowDate.setMinutes(0);
        mNowDate.setSeconds(0);
        mNowDate.setTime(mNowDate.getTime() - mNowDate.getTime() % 1000);

        mSystemDateFormat = UiUtils.getSystemDateFormat(context);

        // The quoted 'T' and 'Z' are matched as literal characters, so no zone is read from the
        // text. The parsed instant is then passed through UiUtils.convertLocalTimeZone.
        mTasksDateTimeFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        mHighImportanceBm = BitmapFactory.decodeResource(getResource(),
                R.drawable.ic_mail_list_priority_high);
        mLowImportanceBm = BitmapFactory.decodeResource(getResource(),
                R.drawable.ic_mail_list_priority_low);
    }

    /**
     * Writes into mDateBuffer, which the caller must clear first. Returns the parsed due date, or
     * null when the due text is empty or does not parse. With both dates the buffer reads "S ~ D",
     * with only a start "S ~ ", and with only a due date " ~ D". A start that fails to parse adds
     * nothing.
     */
    private Date makeDisplayDate(String utcStartDate, String utcDueDate) {
        if (!TextUtils.isEmpty(utcStartDate)) {
            try {
                Date dateStart = mTasksDateTimeFormat.parse(utcStartDate);
                dateStart = UiUtils.convertLocalTimeZone(dateStart);
                mDateBuffer.append(mSystemDateFormat.format(dateStart));
                mDateBuffer.append(" ~ ");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(utcDueDate)) {
            // The leading separator is added only when no start date was written, so a due-only
            // task still reads as an open range.
            if (mDateBuffer.length() <= 0) {
                mDateBuffer.append(" ~ ");
            }

            try {
                Date dateDue = mTasksDateTimeFormat.parse(utcDueDate);
                dateDue = UiUtils.convertLocalTimeZone(dateDue);
                mDateBuffer.append(mSystemDateFormat.format(dateDue));
                return dateDue;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    ItemCache createCache(View view) {
        ItemCacheTasks result = new ItemCacheTasks();
        result.mUnread1 = (ImageView) view.findViewById(R.id.unread1);
        result.mSender1 = (TextView) view.findViewById(R.id.sender1);
        result.mSubject1 = (TextView) view.findViewById(R.id.subject1);
        result.subjectColors = result.mSubject1.getTextColors();
        result.importanceView = (ImageView) view
                .findViewById(R.id.importance_icon);
        result.reminderView = (ImageView) view.findViewById(R.id.reminder_icon);
        return result;
    }

    @Override
    void DrawItemHeader(ItemCache mMailCache) {
    }

    @Override
    void DrawItem(View view, Context context, Cursor cursor, int nIdx) {
        ItemCacheTasks taskCache = (ItemCacheTasks) view.getTag();
        // All rows share the buffer, so it is emptied before each bind.
        mDateBuffer.delete(0, mDateBuffer.length());

        Date displayDate = makeDisplayDate(
                cursor.getString(cursor
                        .getColumnIndexOrThrow("utc_start_date")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("utc_due_date")));
        String dateStr = mDateBuffer.toString();

        String title = cursor.getString(cursor
                .getColumnIndexOrThrow("subject"));
        if (TextUtils.isEmpty(title)) {
            title = getResource().getString(R.string.no_title_label);
        }

        boolean bCompleted = false;
        int complete = cursor
                .getInt(cursor
                        .getColumnIndexOrThrow("complete"));
        if (complete == 1) {
            bCompleted = true;
        }

        // Both branches set colour and strike-through explicitly because rows are recycled. The OR
        // and the AND-NOT keep the other paint flags intact.
        if (bCompleted) {
            taskCache.mSender1
                    .setTextColor(getResource().getColor(
                            R.color.complete_date_color));
            taskCache.mSubject1.setTextColor(getResource().getColor(
                    R.color.complete_date_color));
            taskCache.mSender1.setPaintFlags(taskCache.mSender1
                    .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            taskCache.mSender1.setTextColor(getResource()
                    .getColor(R.color.bright_foreground_dark));
            taskCache.mSubject1.setTextColor(taskCache.subjectColors);
            taskCache.mSender1.setPaintFlags(taskCache.mSender1
                    .getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The overdue colour is applied after the normal colour, and only to incomplete tasks with
        // a parsed due date. A due date exactly at mNowDate is not before it and stays normal.
        if (displayDate != null && !bCompleted) {
            if (displayDate.before(mNowDate)) {
                taskCache.mSender1.setTextColor(getResource().getColor(
                        R.color.expired_task_color));
            }
        }

        taskCache.mSender1.setText(title);
        taskCache.mSubject1.setText(dateStr);

        // 2 = high, 0 = low importance.
        int importance = cursor
                .getInt(cursor
                        .getColumnIndexOrThrow("importance"));
        if (importance == 2) {
            taskCache.importanceView.setImageBitmap(mHighImportanceBm);
            taskCache.importanceView.setVisibility(View.VISIBLE);
        } else if (importance == 0) {
            taskCache.importanceView.setImageBitmap(mLowImportanceBm);
            taskCache.importanceView.setVisibility(View.VISIBLE);
        } else {
            taskCache.importanceView.setVisibility(View.GONE);
        }

        int reminder_set = cursor
                .getInt(cursor
                        .getColumnIndexOrThrow("reminder_set"));
        // Only the value 1 shows the reminder icon; any other value hides it.
        if (reminder_set == 1) {
            taskCache.reminderView.setVisibility(View.VISIBLE);
        } else {
            taskCache.reminderView.setVisibility(View.GONE);
        }
    }

}
