/*
 * Lists mail in the dashboard from a query on a shared AsyncQueryHandler; the resulting cursor is
 * swapped into the adapter by refreshCursor. A content observer on the messages table re-runs the
 * query, but only while setIsViewShow has marked this tab as shown.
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
import com.rentebex.sonyericsson.mail.dashboard.DashBoardAdapterMail;
import com.rentebex.sonyericsson.mail.platform.EasEmail;

/**
 * The dashboard's mail tab: the messages the widget filter selects, newest first. The query runs
 * on the dashboard's query handler with token 0, and the handler hands the cursor back through
 * refreshCursor.
 */
public class MailListView extends ListView {
    /**
     * Token 0 keeps this query apart from the calendar and tasks queries that run on the same
     * handler.
     */
    private static final int TOKEN_MAIL = 0;

    /**
     * DashBoardAdapterMail reads subject, read and sender by position 2 to 4.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", "date_received", "subject", "read", "from_message",
        "flag_status", "info_bits", "importance"
    };

    private final AsyncQueryHandler mQueryHandler;
    private final DashBoardAdapterMail mAdapter;
    private final ContentObserver mObserver;
    private TextView mEmptyView;
    /**
     * False until setIsViewShow(true), so until then the observer ignores changes.
     */
    private boolean mIsViewShow;

    public MailListView(Activity activity, AsyncQueryHandler queryHandler) {
        super(activity);
        mQueryHandler = queryHandler;
        mAdapter = new DashBoardAdapterMail(activity, R.layout.dashboard_list_mail_item);
        setAdapter(mAdapter);
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Only the shown tab follows changes; the others query again when switched to.
                if (mIsViewShow) {
                    startQueryRentebexCursor();
                }
            }
        };
    }

    public void startQueryRentebexCursor() {
        // Cancels a mail query still waiting on the handler, so repeated changes do not queue
        // several queries.
        mQueryHandler.cancelOperation(TOKEN_MAIL);
        // No selection or arguments are passed; which messages appear depends only on the widget
        // Uri.
        mQueryHandler.startQuery(TOKEN_MAIL, null, EasEmail.Messages.CONTENT_WIDGET_URI,
                PROJECTION, null, null, EasEmail.Messages.DEFAULT_SORT_ORDER);
    }

    public void refreshCursor(Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // The empty view is built and added to the parent once, and only after the list is
        // attached; setEmptyView then lets the list show or hide it.
        if (mEmptyView == null && getParent() != null) {
            mEmptyView = (TextView) inflate(getContext(), R.layout.empty_dashboard, null);
            mEmptyView.setText(R.string.empty_mail);
            ((ViewGroup) getParent()).addView(mEmptyView);
            setEmptyView(mEmptyView);
        }
    }

    public void registerSubObserver() {
        // Observes the full messages Uri and its descendants rather than the widget Uri that is
        // queried.
        getContext().getContentResolver().registerContentObserver(
                EasEmail.Messages.CONTENT_URI, true, mObserver);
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
