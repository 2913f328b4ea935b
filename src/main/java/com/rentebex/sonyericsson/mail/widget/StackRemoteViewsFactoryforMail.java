package com.rentebex.sonyericsson.mail.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.widget.external.provider.EasExternalsMetaData;

/**
 * Supplies mail widget rows, newest first, from the messages the widget filter selects. Each row
 * fills in the mail's row id for the click template that ScrollWidgetProvider sets.
 */
class StackRemoteViewsFactoryforMail
implements RemoteViewsService.RemoteViewsFactory {
    private static final String[] mProjection = new String[] {
        "_id",
        "from_message",
        "subject",
        "date_received",
        "read",
    };
    private Context mContext;
    private Cursor mCursor;

    public StackRemoteViewsFactoryforMail(Context context, Intent intent) {
        mContext = context;
    }

    public void onCreate() {
    }

    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public RemoteViews getViewAt(int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return null;
        }
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.mail_widget_item);
        // The sender shows as its personal name, or as its address when it has none.
        String sender = mCursor.getString(1);
        if (!TextUtils.isEmpty(sender)) {
            String personal = EasAddressHelper.extractPersonalPart(sender);
            sender = TextUtils.isEmpty(personal) ? EasAddressHelper.extractAddressPart(sender)
                    : personal;
        }
        boolean unread = mCursor.getInt(4) == 0;
        // The read and the unread sender are two views, so a row shows exactly one of them.
        rv.setTextViewText(unread ? R.id.widget_item_unread_sender : R.id.widget_item_sender, sender);
        rv.setViewVisibility(R.id.widget_item_unread_sender, unread ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.widget_item_sender, unread ? View.GONE : View.VISIBLE);
        rv.setTextViewText(R.id.widget_item_subject, mCursor.getString(2));
        long date = mCursor.getLong(3);
        // Today's mail shows its time, older mail its date.
        rv.setTextViewText(R.id.widget_item_date, DateUtils.formatDateTime(mContext, date,
                DateUtils.isToday(date) ? DateUtils.FORMAT_SHOW_TIME
                        : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("mail_row_id", mCursor.getLong(0));
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        return rv;
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) return mCursor.getLong(0);
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void onDataSetChanged() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mContext.getContentResolver().query(
                EasExternalsMetaData.Messages.CONTENT_WIDGET_FOR_SCROLL_URI, mProjection,
                null, null, "date_received DESC");
    }
}
