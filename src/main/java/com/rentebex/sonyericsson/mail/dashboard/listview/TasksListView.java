/*
 * Lists tasks in the dashboard from a query on a shared AsyncQueryHandler, with the cursor passed
 * back through refreshCursor. A content observer on the tasks table re-queries only while the tab
 * is marked shown.
 */
package com.rentebex.sonyericsson.mail.dashboard.listview;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.dashboard.DashBoardAdapterTasks;
import com.rentebex.sonyericsson.mail.platform.EasTasks;

/**
 * The dashboard's tasks tab: the tasks the widget filter selects, in its order. The query runs on
 * the dashboard's query handler with token 2.
 */
public class TasksListView extends ListView {
    /**
     * A token of its own, since the mail and calendar tabs post to the same handler.
     */
    private static final int TOKEN_TASKS = 2;

    private static final String[] PROJECTION = new String[] {
        "_id", "subject", "utc_start_date", "utc_due_date", "complete", "importance",
        "reminder_set"
    };

    private final AsyncQueryHandler mQueryHandler;
    private final DashBoardAdapterTasks mAdapter;
    private final ContentObserver mObserver;
    private TextView mEmptyView;
    private boolean mIsViewShow;

    public TasksListView(Activity activity, AsyncQueryHandler queryHandler) {
        super(activity);
        mQueryHandler = queryHandler;
        mAdapter = new DashBoardAdapterTasks(activity, R.layout.dashboard_list_tasks_item);
        setAdapter(mAdapter);
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (mIsViewShow) {
                    startQueryRentebexCursor();
                }
            }
        };
    }

    public void startQueryRentebexCursor() {
        mQueryHandler.cancelOperation(TOKEN_TASKS);
        // A null sort order leaves the row order to the provider behind the widget Uri.
        mQueryHandler.startQuery(TOKEN_TASKS, null, EasTasks.Tasks.CONTENT_WIDGET_URI,
                PROJECTION, null, null, null);
    }

    public void refreshCursor(Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // The empty view is made once, and only once the list has a parent to add it to.
        if (mEmptyView == null && getParent() != null) {
            mEmptyView = (TextView) inflate(getContext(), R.layout.empty_dashboard, null);
            mEmptyView.setText(R.string.empty_tasks);
            ((ViewGroup) getParent()).addView(mEmptyView);
            setEmptyView(mEmptyView);
        }
    }

    public void registerSubObserver() {
        // Observes the tasks Uri and everything under it, so any task change triggers a new query
        // while the tab is shown.
        getContext().getContentResolver().registerContentObserver(
                EasTasks.Tasks.CONTENT_URI, true, mObserver);
    }

    public void unregisterSubObserver() {
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    public void setIsViewShow(boolean isViewShow) {
        mIsViewShow = isViewShow;
    }

    public void hideEmptyView() {
        if (mEmptyView != null) {
            // Only hides an empty view that already exists; before the first attached refresh,
            // nothing happens.
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
