/*
 * Lists the event instances of one calendar folder over a seven-day window that starts at local
 * midnight. readIntent takes the folder and start time from the intent. goTo moves the start to
 * midnight, and reload queries instances from mBeginMillis to getEndMillis, then refreshes the
 * list and the date header. mFolderId and mBeginMillis are the state every query reads. The
 * content observer is registered only between onResume and onPause and reruns reload on any change
 * under the calendar authority.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;
import com.rentebex.sonyericsson.mail.ui.common.LockListActivity;

import java.util.Calendar;

/**
 * The agenda: the event instances of the current calendar folder over a few days, one row each,
 * with back and next to move by that many days. A row opens the event.
 */
public class AgendaActivity extends LockListActivity implements View.OnClickListener {

    /**
     * Both the window length and the back/next step. getEndMillis adds it as calendar days, so the
     * window still ends at midnight when a daylight-saving day has 23 or 25 hours.
     */
    private static final int DAYS = 7;

    /**
     * In the column order AgendaAdapter reads; 7 is the event the instance belongs to.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", "title", "eventLocation", "allday", "rrule", "utc_begin", "utc_end",
            "event_id", "start_day", "end_day", "timezone", "original_event_id", "reminder",
            "folder_rowid", "categories_index",
    };
    /**
     * Positions in PROJECTION (utc_begin, utc_end, event_id), so they must change whenever
     * PROJECTION's order does.
     */
    private static final int INDEX_BEGIN = 5;
    private static final int INDEX_END = 6;
    private static final int INDEX_EVENT_ID = 7;

    private static final int MENU_NEW_EVENT = 1;
    private static final int MENU_GOTO_TODAY = 2;
    private static final int MENU_SELECT_CALENDARS = 3;
    private static final int MENU_PREFERENCES = 4;
    private static final int MENU_SYNC = 5;

    /**
     * Can hold EasCalendar.Events.ALL_CALENDAR_KEY; the sync menu then names no single folder.
     */
    private long mFolderId;
    /**
     * Always a local midnight, because only goTo sets it.
     */
    private long mBeginMillis;
    private AgendaAdapter mAdapter;
    private final ColorTables mColors = new ColorTables();

    /**
     * The Handler binds to the looper of the thread that builds the activity, so onChange and
     * reload run on the UI thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.agenda_activity);
        setTitle(R.string.agenda_view);
        // The colour tables are loaded before the adapter that draws with them is created.
        mColors.init(getContentResolver());
        mAdapter = new AgendaAdapter(this, R.layout.agenda_item, mColors);
        setListAdapter(mAdapter);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        // readIntent reaches reload through goTo, so the first query runs here; onResume queries
        // once more.
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see its extras.
        setIntent(intent);
        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        // Without a FolderRowId extra, the stored current calendar is used.
        mFolderId = intent.getLongExtra("FolderRowId",
                CalendarPreferenceActivity.getCurrentCalendarRID(this));
        goTo(Utils.timeFromIntentInMillis(intent));
    }

    /**
     * Shows DAYS days from the local midnight of the day millis falls on.
     */
    private void goTo(long millis) {
        // Truncates to the day's start in the default zone, e.g. Tuesday 15:40 becomes Tuesday
        // 00:00.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        mBeginMillis = day.getTimeInMillis();
        reload();
    }

    private long getEndMillis() {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(mBeginMillis);
        // Calendar arithmetic rather than 7 * DAY_IN_MILLIS, so the end stays at midnight across a
        // clock change.
        day.add(Calendar.DAY_OF_MONTH, DAYS);
        return day.getTimeInMillis();
    }

    private void reload() {
        long end = getEndMillis();
        // The instances between the window's bounds in mFolderId, in the provider's event sort
        // order, with no extra selection.
        Cursor cursor = CalendarObjects.Instances.query(getContentResolver(), PROJECTION,
                mBeginMillis, end, mFolderId, null, EasCalendar.EventInstances.EVENT_SORT_ORDER);
        // The header passes end - 1 because end is midnight after the last day; a window from
        // Monday 3 shows "3 – 9", not "3 – 10".
        mAdapter.changeCursor(cursor);
        ((TextView) findViewById(R.id.date)).setText(DateUtils.formatDateRange(this, mBeginMillis,
                end - 1, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for the whole authority with descendants, so a change to any calendar table
        // reloads the list; onPause removes it.
        getContentResolver().registerContentObserver(
                Uri.parse("content://" + EasCalendar.AUTHORITY), true, mObserver);
        // Picks up changes made while paused, such as an event edited in another screen.
        reload();
    }

    @Override
    protected void onPause() {
        getContentResolver().unregisterContentObserver(mObserver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the cursor from the list before the activity goes away.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // For next from Monday 00:00 the target is Monday 12:00 one week later, and goTo truncates
        // it to that Monday. With a 23-hour day, plain +7 days would land on Sunday 23:00.
        long step = (v.getId() == R.id.next ? DAYS : -DAYS) * DateUtils.DAY_IN_MILLIS;
        // Midday keeps a daylight-saving change from landing on the wrong day.
        goTo(mBeginMillis + step + DateUtils.DAY_IN_MILLIS / 2);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The cursor may be missing or shorter than the list position after a reload.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // Opens the row's event_id and passes this instance's begin and end, so the details show
        // the occurrence that was tapped.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                EasCalendar.Events.CONTENT_URI, cursor.getLong(INDEX_EVENT_ID)));
        intent.setClass(this, EventInfoActivity.class);
        intent.putExtra("beginTime", cursor.getLong(INDEX_BEGIN));
        intent.putExtra("endTime", cursor.getLong(INDEX_END));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW_EVENT, 0, R.string.event_create).setIcon(R.drawable.ic_menu_add);
        menu.add(0, MENU_GOTO_TODAY, 0, R.string.goto_today).setIcon(R.drawable.ic_menu_today);
        menu.add(0, MENU_SELECT_CALENDARS, 0, R.string.menu_select_calendars)
                .setIcon(R.drawable.ic_menu_my_calendar);
        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences)
                .setIcon(R.drawable.ic_menu_settings);
        menu.add(0, MENU_SYNC, 0, R.string.menu_sync_now).setIcon(R.drawable.ic_menu_sync);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case MENU_NEW_EVENT:
            // The next full hour, on the first day shown when that lies ahead.
            long begin = Math.max(System.currentTimeMillis(), mBeginMillis);
            // Rounds up to the next whole hour of epoch time, e.g. 14:20 gives 15:00. An exact
            // 14:00 also gives 15:00.
            begin = (begin / DateUtils.HOUR_IN_MILLIS + 1) * DateUtils.HOUR_IN_MILLIS;
            intent = new Intent(this, EditEvent.class);
            intent.putExtra("beginTime", begin);
            intent.putExtra("endTime", begin + DateUtils.HOUR_IN_MILLIS);
            startActivity(intent);
            return true;
        case MENU_GOTO_TODAY:
            // goTo truncates now to today's midnight.
            goTo(System.currentTimeMillis());
            return true;
        case MENU_SELECT_CALENDARS:
            intent = new Intent(this, SelectCalendarsActivity.class);
            intent.putExtra("beginTime", mBeginMillis);
            startActivity(intent);
            return true;
        case MENU_PREFERENCES:
            startActivity(new Intent(this, CalendarPreferenceActivity.class));
            return true;
        case MENU_SYNC:
            intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
            intent.putExtra("FolderKind", 4);
            // For all calendars no folder id is sent.
            if (mFolderId != EasCalendar.Events.ALL_CALENDAR_KEY) {
                intent.putExtra("FolderRowId", mFolderId);
            }
            intent.putExtra("RunImmediately", true);
            startService(intent);
            return true;
        }
        // Unhandled ids go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
