/*
 * Shows one day's calendar instances in a list whose cursor comes from a query posted to a shared
 * AsyncQueryHandler and is handed back through refreshCursor. setDate fixes the range,
 * startQueryRentebexCursor builds the instances Uri from it, and a content observer re-runs the
 * query while the tab is marked shown.
 */
package com.rentebex.sonyericsson.mail.dashboard.listview;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.dashboard.DashBoardAdapterCalendar;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

import java.util.Calendar;

/**
 * The dashboard's calendar tab: the event instances of the day set by setDate, in local time. The
 * query runs on the dashboard's query handler with token 1.
 */
public class CalendarListView extends ListView {
    /**
     * Each tab has its own token because all three tabs share one query handler, so cancelling
     * token 1 leaves the mail (0) and tasks (2) queries alone.
     */
    private static final int TOKEN_CALENDAR = 1;

    /**
     * In the order of DashBoardAdapterCalendar's INDEX_ constants.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", "allday", "utc_begin", "utc_end", "folder_rowid", "title", "rrule",
        "reminder", "eventLocation", "event_id"
    };

    private final AsyncQueryHandler mQueryHandler;
    private final DashBoardAdapterCalendar mAdapter;
    private final ContentObserver mObserver;
    private TextView mEmptyView;
    private boolean mIsViewShow;
    /**
     * Local-time bounds in epoch milliseconds, both inclusive.
     */
    private long mBegin;
    private long mEnd;

    public CalendarListView(Activity activity, AsyncQueryHandler queryHandler) {
        super(activity);
        mQueryHandler = queryHandler;
        mAdapter = new DashBoardAdapterCalendar(activity, R.layout.dashboard_list_item);
        setAdapter(mAdapter);
        // The range has to be set here, before any query can read mBegin and mEnd.
        setDate();
        // The Handler binds to the looper of the thread that builds this view, so onChange runs on
        // that thread.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (mIsViewShow) {
                    startQueryRentebexCursor();
                }
            }
        };
    }

    /**
     * Sets the queried range to today, from local midnight to the last millisecond of the day.
     */
    public void setDate() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        mBegin = today.getTimeInMillis();
        // Adding one calendar day rather than 24 hours keeps the end right on daylight saving
        // days; at 14:30 the range is 00:00:00.000 to 23:59:59.999.
        today.add(Calendar.DATE, 1);
        mEnd = today.getTimeInMillis() - 1;
    }

    public void startQueryRentebexCursor() {
        Uri uri = Uri.withAppendedPath(CalendarObjects.Instances.CONTENT_URI, mBegin + "/" + mEnd);
        // Cancels a calendar query still waiting on the handler, so quick successive changes do
        // not pile up queries.
        mQueryHandler.cancelOperation(TOKEN_CALENDAR);
        mQueryHandler.startQuery(TOKEN_CALENDAR, null, uri, PROJECTION, null, null,
                EasCalendar.EventInstances.EVENT_SORT_ORDER);
    }

    public void refreshCursor(Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // The empty view is made only once, and only after the list has a parent to add it to; a
        // call before that leaves it for a later refresh.
        if (mEmptyView == null && getParent() != null) {
            mEmptyView = (TextView) inflate(getContext(), R.layout.empty_dashboard, null);
            mEmptyView.setText(R.string.empty_calendar_agenda);
            ((ViewGroup) getParent()).addView(mEmptyView);
            setEmptyView(mEmptyView);
        }
    }

    public void registerSubObserver() {
        // Watches Events and its descendants, not the Instances Uri that is queried, so any event
        // change starts a new query.
        getContext().getContentResolver().registerContentObserver(
                EasCalendar.Events.CONTENT_URI, true, mObserver);
    }

    public void unregisterSubObserver() {
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    public void setIsViewShow(boolean isViewShow) {
        mIsViewShow = isViewShow;
    }

    public void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
