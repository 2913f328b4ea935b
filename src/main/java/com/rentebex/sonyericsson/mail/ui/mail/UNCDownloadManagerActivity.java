/*
 * Shows the rows of the UNC manager content provider in an expandable list, one group per row with
 * a single detail child, and lets the user open, retry or delete each entry. `refreshCursor`
 * queries the provider and hands the cursor to the adapter's `changeCursor`. The adapter then
 * turns the row at each position into a fresh `UNCItemData` whenever a row is drawn or clicked.
 * Five broadcast actions and the cursor's own change callback both lead back to `refreshCursor`,
 * while the adapter keeps an expanded-state map keyed by row `_id` so expansion follows the item
 * across requeries. A status 2 row opens its local file through an optional media scan and
 * optional decryption; a status 3 row is sent back to the download service, after a credentials
 * dialog when its fail code is 5. A background task started in `onCreate` deletes status 2 rows
 * whose local file no longer exists.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmMediaScannerNotifier;
import com.rentebex.sonyericsson.mail.engine.EmMediaScannerNotifier.EmMediaScanCompleteListener;
import com.rentebex.sonyericsson.mail.engine.FetchAttachmentJob;
import com.rentebex.sonyericsson.mail.engine.Password;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.providers.EasLocalFileProvider;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.VCardViewActivity;
import com.rentebex.sonyericsson.mail.ui.mail.MailDetailView.DecryptFileData;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity is the single click listener for both the per-row expand area and the detail delete
 * button. `onClick` tells them apart by view id and reads the group position from the view's tag.
 */
public class UNCDownloadManagerActivity extends LockActivity
        implements ExpandableListView.OnGroupClickListener, View.OnClickListener {
    /**
     * Preference key for the stored user id, written by `UserInfoDialog` and read back by
     * `startUNCService` and the dialog itself. The companion password key holds the value returned
     * by `Password.encode`, and `startUNCService` passes it through `Password.decode` before
     * sending it.
     */
    public static final String PREF_UNC_USER_ID = "pref_unc_user_id";
    public static final String PREF_UNC_USER_PASSWORD = "pref_unc_user_password";


    /**
     * Plain snapshot of one cursor row. `getSelectedItem` builds a new one on every call, so
     * changing a field never writes back to the provider.
     */
    public static final class UNCItemData {
        public long itemId; // follows "_id" column from unc database
        public long mailId; // follows "unc_mail_item_id" column from unc database
        public String displayName; // follows "unc_displayname" column from unc database
        public String origianlPath; // follows "unc_origianl_path" column from unc database
        public String localPath; // follows "unc_local_path" column from unc database
        public String contentType; // follows "unc_content_type" column from unc database
        public long fileSize; // follows "unc_file_size" column from unc database
        public long downloadTime; // follows "unc_local_time" column from unc database
        public String serverCreateTime; // follows "unc_server_create_time" column from unc database
        public String serverModifyTime; // follows "unc_server_modify_time" column from unc database
        public int status; // follows "unc_download_status" column from unc database
        public int failCode; // follows "unc_download_fail_code" column from unc database
    }

    /**
     * View holder for a group row, stored as the row view's tag so a recycled row skips the
     * `findViewById` lookups.
     */
    private static final class UNCListItemLayoutCache {
        public ImageView statusIconView;
        public ProgressBar statusIconProgress;
        public TextView nameView;
        public TextView statusView;
        public RelativeLayout expandLayout;
        public ImageView expandView;
        public ImageView expandBackgourndView;
    }

    /**
     * View holder for the detail child row, kept in the view tag the same way as the group holder.
     */
    private static final class UNCDetailItemLayoutCache {
        public TextView originalPathView;
        public TextView localPathView;
        public TextView downloadTimeView;
        public TextView serverModifyTimeView;
        public Button deleteView;
    }

    /**
     * Every cursor row is one group with exactly one child, and both `getGroup` and `getChild`
     * return the same `UNCItemData` for it. All lookups are by position and move the shared
     * cursor, so nothing may rely on the cursor's position between calls.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        public static final int TAG_KEY_CLICK_EXPAND = 1;
        public static final int TAG_KEY_CLICK_DELETE = 2;
        public static final int TAG_KEY_ID = 101;
        public static final int TAG_KEY_ACTION = 102;

        private Cursor mCursor;
        private Context mContext;
        private DateFormat mSystemDateFormat;
        private DateFormat mSystemTimeFormat;
        /**
         * Maps row `_id` to the wanted expanded state. `getGroupView` compares it with the list's
         * actual state and expands or collapses to match, so a state follows its item rather than
         * its position. For example, id 7 is expanded at position 0; a new row with id 8 sorts
         * above it, so id 7 is drawn at position 1, finds true here and is expanded again there.
         */
        private HashMap<Long, Boolean> mExpanded;

        public ExpandableListAdapter(Context context, Cursor cursor) {
            mContext = context;
            mCursor = cursor;

            mSystemDateFormat = UiUtils.getSystemDateFormat(context);
            mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(context);

            mExpanded = new HashMap<Long, Boolean>();
            // In `onCreate` the cursor is still null, so this does nothing; the map is first
            // filled when `changeCursor` sees a count that differs from the empty map's size.
            syncExpanded(false);
        }

        /**
         * There is only one child per group, so `childPosition` is ignored and the child is the
         * group's own item.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return getSelectedItem(groupPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, for both child and group.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            // `moveToPosition` returns false for an out-of-range position, which yields zero
            // children instead of an exception.
            return mCursor != null && mCursor.moveToPosition(groupPosition) ? 1 : 0;
        }

        public Object getGroup(int groupPosition) {
            return getSelectedItem(groupPosition);
        }

        public int getGroupCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Inflates and caches the holder only when no recycled view is given, then rebinds every
         * field from the item at this position.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.unc_download_manager_list_item, parent,
                        false);

                UNCListItemLayoutCache cache = new UNCListItemLayoutCache();
                cache.statusIconView = (ImageView) convertView.findViewById(R.id.unc_status_icon);
                cache.statusIconProgress = (ProgressBar) convertView
                        .findViewById(R.id.unc_status_progress);
                cache.nameView = (TextView) convertView.findViewById(R.id.unc_displayname);
                cache.statusView = (TextView) convertView.findViewById(R.id.unc_status);
                cache.expandLayout = (RelativeLayout) convertView.findViewById(R.id.unc_expand);
                cache.expandView = (ImageView) convertView.findViewById(R.id.unc_expand_icon);
                cache.expandBackgourndView = (ImageView) convertView
                        .findViewById(R.id.unc_expand_background);

                convertView.setTag(cache);
            }

            UNCListItemLayoutCache cache = (UNCListItemLayoutCache) convertView.getTag();
            // Reads the cursor row at this position into a new `UNCItemData`; it is null when the
            // position is outside the cursor.
            UNCItemData item = (UNCItemData) getGroup(groupPosition);
            if (item != null) {
                // set file name
                cache.nameView.setText(item.displayName);

                // set download status icon and status view
                switch (item.status) {
                    // Status 1 hides the static icon and shows the progress spinner instead;
                    // status 2 and status 3 reverse that. Any other status leaves the views as the
                    // recycled row had them.
                    case 1:
                        cache.statusIconView.setVisibility(View.GONE);
                        cache.statusIconProgress.setVisibility(View.VISIBLE);
                        cache.statusView.setText(R.string.unc_manager_downloading);
                        break;
                    case 2:
                        cache.statusIconView.setVisibility(View.VISIBLE);
                        cache.statusIconProgress.setVisibility(View.GONE);
                        cache.statusIconView
                                .setImageDrawable(
                                        mContext.getResources().getDrawable(
                                                R.drawable.ic_list_download_complete));
                        // Integer division turns bytes into whole kilobytes, for example 1536000 /
                        // 1024 = 1500, and anything under 1024 bytes shows as 0.
                        cache.statusView.setText(mContext.getString(
                                R.string.unc_manager_download_complete, item.fileSize / 1024));
                        break;
                    case 3:
                        cache.statusIconView.setVisibility(View.VISIBLE);
                        cache.statusIconProgress.setVisibility(View.GONE);
                        // Fail code 5 gets its own icon; it is also the code that makes
                        // `restartItem` ask for credentials.
                        if (item.failCode == 5) {
                            cache.statusIconView
                                    .setImageDrawable(
                                            mContext.getResources().getDrawable(
                                                    R.drawable.ic_list_download_locked));
                        } else {
                            cache.statusIconView.setImageDrawable(mContext.getResources()
                                    .getDrawable(R.drawable.ic_list_download_failed));
                        }
                        String error = getErrorString(item.failCode);
                        if (!TextUtils.isEmpty(error)) {
                            cache.statusView.setText(error);
                        }
                        break;
                    default:
                        break;
                }

                // set expand/unexpand icon
                if (isExpanded) {
                    cache.expandView.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.btn_expand_off));
                    cache.expandBackgourndView.setVisibility(View.VISIBLE);
                } else {
                    cache.expandView.setImageDrawable(mContext.getResources().getDrawable(
                            R.drawable.btn_expand_on));
                    cache.expandBackgourndView.setVisibility(View.GONE);
                }

                // bind click listener which will expand the list item
                cache.expandLayout.setTag(Integer.valueOf(groupPosition));
                cache.expandLayout.setOnClickListener(UNCDownloadManagerActivity.this);

                // sync the expanded state
                if (mExpanded != null && mExpanded.containsKey(item.itemId)) {
                    boolean expand = mExpanded.get(item.itemId);
                    if (isExpanded != expand) {
                        if (expand) {
                            mList.expandGroup(groupPosition);
                        } else {
                            mList.collapseGroup(groupPosition);
                        }
                    }
                }
            }

            return convertView;
        }

        /**
         * Fills the detail row, hiding each optional field that has no value so the layout
         * collapses around it.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.unc_download_manager_detail_item, parent,
                        false);

                UNCDetailItemLayoutCache cache = new UNCDetailItemLayoutCache();
                cache.originalPathView = (TextView) convertView
                        .findViewById(R.id.unc_detail_origianl_path);
                cache.localPathView = (TextView) convertView.findViewById(R.id.unc_detail_local_path);
                cache.downloadTimeView = (TextView) convertView
                        .findViewById(R.id.unc_detail_download_time);
                cache.serverModifyTimeView = (TextView) convertView
                        .findViewById(R.id.unc_detail_server_modify_time);
                cache.deleteView = (Button) convertView.findViewById(R.id.unc_detail_delete);

                convertView.setTag(cache);
            }

            UNCDetailItemLayoutCache cache = (UNCDetailItemLayoutCache) convertView.getTag();
            UNCItemData item = (UNCItemData) getChild(groupPosition, childPosition);
            if (item != null) {
                // set the original path
                cache.originalPathView.setText(item.origianlPath);

                // set the local path
                if (!TextUtils.isEmpty(item.localPath)) {
                    cache.localPathView.setText(item.localPath);
                    cache.localPathView.setVisibility(View.VISIBLE);
                } else {
                    cache.localPathView.setVisibility(View.GONE);
                }

                // set the download time
                if (item.downloadTime > 0) {
                    Date date = new Date(item.downloadTime);
                    cache.downloadTimeView.setText(mSystemDateFormat.format(date) + " "
                            + mSystemTimeFormat.format(date));
                    cache.downloadTimeView.setVisibility(View.VISIBLE);
                } else {
                    cache.downloadTimeView.setVisibility(View.GONE);
                }

                // set the server modify time
                if (!TextUtils.isEmpty(item.serverModifyTime)) {
                    // `parse3339` reads an RFC 3339 string, and `normalize(true)` returns its UTC
                    // milliseconds. A string it cannot parse throws, and the catch leaves the view
                    // as it was.
                    try {
                        Time time = new Time();
                        time.parse3339(item.serverModifyTime);

                        Date date = new Date(time.normalize(true));

                        cache.serverModifyTimeView.setText(mSystemDateFormat.format(date) + " "
                                + mSystemTimeFormat.format(date));

                        cache.serverModifyTimeView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // ignore when the server modify time is invalied
                    }
                } else {
                    cache.serverModifyTimeView.setVisibility(View.GONE);
                }

                // bind the delete button
                if (item.status == 2) {
                    cache.deleteView.setClickable(true);
                } else {
                    cache.deleteView.setClickable(false);
                }
                // The delete button carries the group position in its tag the same way the expand
                // area does, so `onClick` can find the row to delete.
                cache.deleteView.setTag(Integer.valueOf(groupPosition));
                cache.deleteView.setOnClickListener(UNCDownloadManagerActivity.this);
            }

            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * The detail row itself is not selectable; the only action in it is its delete button.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Rebuilds the expanded map only when the row count differs from the map size. After
         * `deleteItem` has already removed the deleted id, 5 rows become 4 entries and 4 rows, so
         * no rebuild is needed.
         */
        public void changeCursor(Cursor cursor) {
            mCursor = cursor;
            if (mCursor != null && mCursor.getCount() != mExpanded.size()) {
                syncExpanded(true);
            }

            notifyDataSetChanged();
        }

        /**
         * Called before the requery that follows a delete, so the map size already matches the
         * shrunken cursor when `changeCursor` compares counts.
         */
        public void deleteItemForExpanded(long itemId) {
            if (mExpanded != null && mExpanded.containsKey(itemId)) {
                mExpanded.remove(itemId);
            }
        }

        /**
         * Updates only ids already in the map; an id the map has not seen is ignored rather than
         * added.
         */
        public void setExpanded(int position, boolean expand) {
            if (mExpanded != null) {
                UNCItemData item = getSelectedItem(position);
                if (mExpanded.containsKey(item.itemId)) {
                    mExpanded.put(item.itemId, expand);
                }
            }
        }

        /**
         * With `reSync` false every id is reset to collapsed. With true the map is rebuilt from
         * the current rows: surviving ids keep their old state, new ids start collapsed and ids no
         * longer in the cursor are dropped. For example, old {3:true, 4:false} and rows 5, 3 give
         * {5:false, 3:true}.
         */
        private void syncExpanded(boolean reSync) {
            if (mCursor != null && mExpanded != null) {
                HashMap<Long, Boolean> temp = null;
                if (reSync) {
                    temp = mExpanded;
                    mExpanded = new HashMap<Long, Boolean>();
                }
                // Any exception while walking the cursor is swallowed, leaving the map with
                // whatever entries were added before it.
                try {
                    if (mCursor.moveToFirst()) {
                        do {
                            long itemId = mCursor.getLong(mCursor
                                    .getColumnIndexOrThrow("_id"));
                            if (reSync) {
                                mExpanded.put(itemId,
                                        temp.containsKey(itemId) ? temp.get(itemId) : false);
                            } else {
                                mExpanded.put(itemId, false);
                            }
                        } while (mCursor.moveToNext());
                    }
                } catch (Exception e) {
                }

                if (reSync) {
                    temp.clear();
                }
            }
        }

        /**
         * Copies every projected column of the row at `position`; `getColumnIndexOrThrow` throws
         * for a column missing from the cursor, and `PROJECTION` supplies all of them.
         */
        public UNCItemData getSelectedItem(int position) {
            UNCItemData item = null;
            if (mCursor != null && mCursor.moveToPosition(position)) {
                item = new UNCItemData();
                item.itemId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                item.mailId = mCursor
                        .getLong(mCursor.getColumnIndexOrThrow("unc_mail_item_id"));
                item.displayName = mCursor.getString(mCursor
                        .getColumnIndexOrThrow("unc_displayname"));
                item.origianlPath = mCursor.getString(mCursor
                        .getColumnIndexOrThrow("unc_origianl_path"));
                item.localPath = mCursor.getString(mCursor
                        .getColumnIndexOrThrow("unc_local_path"));
                item.contentType = mCursor.getString(mCursor
                        .getColumnIndexOrThrow("unc_content_type"));
                item.fileSize = mCursor.getLong(mCursor
                        .getColumnIndexOrThrow("unc_file_size"));
                item.downloadTime = mCursor.getLong(mCursor
                        .getColumnIndexOrThrow("unc_local_time"));
                item.serverModifyTime = mCursor.getString(mCursor
                        .getColumnIndexOrThrow("unc_server_modify_time"));
                item.serverCreateTime = mCursor.getString(mCursor
                        .getColumnIndexOrThrow("unc_server_create_time"));
                item.status = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("unc_download_status"));
                item.failCode = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("unc_download_fail_code"));
            }

            return item;
        }

        /**
         * Maps fail codes to messages: 2, 3 and 10 share one message, 4 and 6 another, and 5 a
         * third. Every other code, including 0, falls back to the generic client error string.
         */
        private String getErrorString(int errorCode) {
            int rId = R.string.error_eas_client_error;

            switch (errorCode) {
                case 2:
                case 3:
                case 10:
                    rId = R.string.unc_manager_download_error_server;
                    break;
                case 4:
                case 6:
                    rId = R.string.unc_manager_download_error_no_file;
                    break;
                case 5:
                    rId = R.string.unc_manager_download_error_password;
                    break;
            }

            return mContext.getString(rId);
        }
    }

    /**
     * Column list shared by the list query and the file-check task; both also sort by `_id`
     * descending.
     */
    private static final String[] PROJECTION = new String[] { "_id",
            "unc_mail_item_id", "unc_displayname",
            "unc_origianl_path", "unc_local_path",
            "unc_content_type", "unc_file_size",
            "unc_local_time", "unc_server_create_time",
            "unc_server_modify_time", "unc_download_status",
            "unc_download_fail_code" };

    private static final String TAG = UNCDownloadManagerActivity.class.getSimpleName();

    private ExpandableListView mList;
    private ExpandableListAdapter mListAdapter;
    private Cursor mCursor;
    private CursorObserver mCursorObserver;
    private SharedPreferences mPrefs;
    private int mSelectedPos;
    /**
     * Static, so it is shared by every instance of this activity. `onDestroy` clears it only when
     * this instance owns it, so destroying an older instance cannot dismiss a newer instance's
     * dialog.
     */
    private static ProgressDialog mDecodeDlg;

    /**
     * Any of these five actions triggers a full requery. Registration happens in `onResume` and
     * removal in `onPause`, so broadcasts are only heard while the activity is in the foreground.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_STARTED".equals(action)
                    || "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_DONE".equals(action)
                    || "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_FAILED".equals(action)
                    || "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_ACCESS_DENIED".equals(action)
                    || "com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED".equals(action)) {
                refreshCursor();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unc_download_manager_activity);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mList = (ExpandableListView) findViewById(R.id.unc_list);
        // `mCursor` is still null here, so the adapter starts empty until `onResume` calls
        // `refreshCursor`.
        mListAdapter = new ExpandableListAdapter(this, mCursor);
        mList.setAdapter(mListAdapter);
        // The row layout draws its own expand icon, so the list's default group indicator is
        // removed.
        mList.setGroupIndicator(null);
        mList.setOnGroupClickListener(this);
        LinearLayout mEmptyview = (LinearLayout) findViewById(R.id.empty_list);
        if (mEmptyview != null) {
            mList.setEmptyView(mEmptyview);
        }

        // The observer is attached to each new cursor in `refreshCursor` and detached from the old
        // one there and in `onDestroy`.
        mCursorObserver = new CursorObserver();

    	// An `AsyncTask` instance can run only once, and this one is a per-instance field, so each
    	// new activity instance gets its own check.
    	mFileCheckTask.execute(getContentResolver());
                
        // Built here but shown and dismissed only by `AsyncDecryptFileTask`; the owner activity is
        // recorded for the check in `onDestroy`.
        mDecodeDlg = new ProgressDialog(this);
        mDecodeDlg.setMessage(getString(R.string.attachment_decrypt));
        mDecodeDlg.setCancelable(false);
        mDecodeDlg.setOwnerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_ACCESS_DENIED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED");

        registerReceiver(mIntentReceiver, filter);

        // Requeries on every resume so the list catches up on broadcasts that were missed while
        // the receiver was unregistered.
        refreshCursor();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mIntentReceiver != null) {
            unregisterReceiver(mIntentReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The cursor came from `managedQuery`, so the activity closes it; only the observer has to
        // be detached here.
        if (mCursor != null) {
            mCursor.unregisterDataSetObserver(mCursorObserver);
        }

        if (mDecodeDlg != null && mDecodeDlg.getOwnerActivity() == this) {
            mDecodeDlg.dismiss();
            mDecodeDlg = null;
        }
    }

    /* Callback invoked when a group is clicked in the list. */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        UNCItemData item = mListAdapter.getSelectedItem(groupPosition);
        if (item != null) {
            if (item.status == 3) {
                mSelectedPos = groupPosition;
                restartItem(item);
            } else if (item.status == 2) {
                viewItem(item);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Both the expand area and the delete button set an `Integer` group position as their
            // tag before this listener is attached.
            final int groupPosition = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.unc_expand:
                    if (mList.isGroupExpanded(groupPosition)) {
                        // The map is updated before the list changes, so the sync in the next
                        // `getGroupView` agrees with the new state instead of reverting it.
                        mListAdapter.setExpanded(groupPosition, false);
                        mList.collapseGroup(groupPosition);
                    } else {
                        mListAdapter.setExpanded(groupPosition, true);
                        mList.expandGroup(groupPosition);
                    }
                    break;
                case R.id.unc_detail_delete:
                    // Nothing is deleted until the user confirms; the final `groupPosition` is
                    // captured, and the item is looked up again at confirm time.
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setMessage(R.string.unc_manager_delete_message);
                    dlg.setPositiveButton(
                            android.R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteItem(groupPosition);
                                }
                            });
                    dlg.setNegativeButton(android.R.string.cancel, null);
                    dlg.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing until the adapter exists. The old cursor is released from management, detached
     * from the observer and closed before the new query, so the observer only ever listens to the
     * current cursor.
     */
    private void refreshCursor() {
    	Log.v(TAG, "refreshCursor");
        if (mListAdapter != null) {
            if (mCursor != null) {
                stopManagingCursor(mCursor);
                mCursor.unregisterDataSetObserver(mCursorObserver);
                mCursor.close();
            }

            // Rows are ordered by `_id` descending, matching the order the file-check task walks.
            mCursor = managedQuery(EasSettings.UNCManager.CONTENT_URI, PROJECTION, null, null,
                    "_id COLLATE LOCALIZED DESC");
            if (mCursor != null) {
                mListAdapter.changeCursor(mCursor);
            }
            if (mCursor != null) {
                mCursor.registerDataSetObserver(mCursorObserver);
            }
        }
    }

    /**
     * The existence check runs only for a non-empty local path; an empty path skips it and goes on
     * to launch.
     */
    private void viewItem(UNCItemData item) {
        if (item == null) {
            return;
        }

        // Check the file
        if (!TextUtils.isEmpty(item.localPath)) {
            File file = new File(item.localPath);
            if (!file.exists()) {
                Toast.makeText(this, R.string.could_not_open_file, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Scan the file first when media scanning is in use
        if (!Utils.useMediaScan(this)) {
            startViewPlayActivity(item, null);
        } else {
            Utils.mediaScan(this, item.localPath, new EmMediaScannerNotifier.EmMediaScanCompleteListener() {
                @Override
                public void onScanComplete(String path, Uri uri, Object userData) {
                    startViewPlayActivity(item, uri);
                }
            }, null);
        }
    }

    /**
     * Tries, in order: the scanned content URI with its resolver MIME type, then a file URI with
     * the stored content type, then a chooser if no activity accepts the intent. When both
     * `DataEncryption` checks pass, each launch goes through the decrypt task instead. The
     * content-URI route passes path type 0 with the local path, and the file-URI route passes path
     * type 2 with the URI.
     */
    private void startViewPlayActivity(UNCItemData item, Uri uri) {
        if (item == null) {
            return;
        }
        AsyncDecryptFileTask decryptFileTask = null;
        if (DataEncryption.useEnCryptionStorage() && DataEncryption.checkVerifyAPI())
            decryptFileTask = new AsyncDecryptFileTask();

        Intent viewer = null;
        String mimeType = null;
        try {
            if (uri != null) {
                try {
                    mimeType = getContentResolver().getType(uri);
                    // An empty resolver type drops through to the file-URI route below, as does
                    // any exception from `getType`.
                    if (!TextUtils.isEmpty(mimeType)) {
                        viewer = new Intent(Intent.ACTION_VIEW);
                        viewer.setData(uri);
                        
                        if (decryptFileTask != null) {
                            startDecryptTask(decryptFileTask, viewer, 0, mimeType, null, item.localPath);
                        } else
                            startActivity(viewer);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "mediaScan : " + e.getMessage());
                }
            }
            
            mimeType = item.contentType;
            viewer = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.fromFile(new File(item.localPath));
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "*/*";
            }
            // vCard files open in the app's own viewer by path; the comparison ignores case, so
            // `TEXT/X-VCARD` also matches.
            if (mimeType.equalsIgnoreCase("text/x-vcard")) {
                Intent intent = new Intent(this, VCardViewActivity.class);
                intent.putExtra("file_name", item.localPath);
                startActivity(intent);
            } else {
                viewer.setDataAndType(data, mimeType);
                viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                
                if (decryptFileTask != null) {
                   startDecryptTask(decryptFileTask, viewer, 2, mimeType, data, null);
                } else {
                    // Open the viewer directly for a known MIME type, otherwise show a chooser.
                    if (mimeType != null && !"*/*".equals(mimeType)) {
                        startActivity(viewer);
                    } else {
                        startActivity(Intent.createChooser(viewer, null));
                    }
                }
                
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Activity is not found!! Retry");
            mimeType = item.contentType;
            Uri data = Uri.fromFile(new File(item.localPath));
            viewer = new Intent(Intent.ACTION_VIEW);
            viewer.setDataAndType(data, (null == mimeType ? "*/*" : mimeType));
            viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            if (decryptFileTask != null) {
               startDecryptTask(decryptFileTask, viewer, 2, mimeType, data, null);
            } else {
                startActivity(Intent.createChooser(viewer, null));
            }
        }
    }	
	
    /**
     * The provider row is deleted first. The local file is removed and the id dropped from the
     * expanded map only when the provider reports at least one deleted row, and the file is
     * removed only for status 2.
     */
    private void deleteItem(int position) {
        UNCItemData item = mListAdapter.getSelectedItem(position);
        if (item != null) {
            int result = getContentResolver().delete(EasSettings.UNCManager.CONTENT_URI,
                    "_id=" + item.itemId, null);
            if (result > 0) {
                // delete local file
                if (item.status == 2
                        && !TextUtils.isEmpty(item.localPath)) {
                    File file = new File(item.localPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // delete select object from expendable list adapter
                mListAdapter.deleteItemForExpanded(item.itemId);

                refreshCursor();
            }
        }
    }

    /**
     * Returns null instead of throwing when the lookup fails; `startUNCService` does nothing for a
     * null item.
     */
    private UNCItemData getItemData(int position) {
        UNCItemData item = null;
        try {
            item = mListAdapter.getSelectedItem(position);
        } catch (Exception e) {
        }

        return item;
    }

    /**
     * Fail code 5 first asks for credentials, and the dialog starts the service itself after
     * saving them; any other code restarts at once with whatever credentials are stored.
     */
    private void restartItem(UNCItemData item) {
        if (item != null) {
            if (item.failCode == 5) {
                UserInfoDialog dialog = new UserInfoDialog(this);
                dialog.show();
            } else {
                startUNCService(item);
            }
        }
    }

    /**
     * Needs a non-empty original path and a mail id of at least 0. The explicit package limits
     * delivery to this app's own service, and the user name and password extras are added only
     * when stored values exist.
     */
    private void startUNCService(UNCItemData item) {
        if (null != item && !TextUtils.isEmpty(item.origianlPath) && item.mailId >= 0) {
            Intent service = new Intent("com.rentebex.sonyericsson.mail.intent.action.DOWNLOAD_UNC");
            service.setPackage(getPackageName());
            service.putExtra("DownloadUncPath", item.origianlPath);
            service.putExtra("DownloadUncMailID", item.mailId);
            service.putExtra("DownloadUncItemID", item.itemId);
            String userId = mPrefs.getString(PREF_UNC_USER_ID, null);
            String userPass = mPrefs.getString(PREF_UNC_USER_PASSWORD, null);
            if (!TextUtils.isEmpty(userId)) {
                service.putExtra("DownloadUncUserName", userId);
            }
            if (!TextUtils.isEmpty(userPass)) {
                service.putExtra("DownloadUncPassword",
                        Password.decode(userPass));
            }

            startService(service);
        }
    }

    /**
     * On a data change the list is requeried, and the new cursor gets this same observer
     * re-registered by `refreshCursor`.
     */
    private class CursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            refreshCursor();
            super.onChanged();
        }
    }

    /**
     * Collects a user id and password for a failed download, stores them and restarts the row
     * saved in `mSelectedPos`. The stored user id is prefilled; the password field always starts
     * empty.
     */
    private class UserInfoDialog extends Dialog implements View.OnClickListener {
        private Button mOk;
        private Button mCancel;
        private CheckBox mShowPassword;
        private EditText mUserId;
        private EditText mPassword;

        public UserInfoDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.unc_user_info_dialog);

            mUserId = (EditText) findViewById(R.id.unc_user_id);
            mPassword = (EditText) findViewById(R.id.unc_user_pass);
            mShowPassword = (CheckBox) findViewById(R.id.unc_show_password);

            mOk = (Button) findViewById(R.id.unc_ok);
            mCancel = (Button) findViewById(R.id.unc_cancel);
            mOk.setOnClickListener(this);
            mCancel.setOnClickListener(this);

            String uncUserId = mPrefs.getString(PREF_UNC_USER_ID, null);

            if (mUserId != null && !TextUtils.isEmpty(uncUserId)) {
                mUserId.setText(uncUserId);
                mUserId.setSelection(uncUserId.length());
            }
            // Switches between plain text and password masking. The caret is then moved to the
            // end, since `setInputType` can reset the selection.
            mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mPassword != null) {
                        if (isChecked) {
                            mPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        } else {
                            mPassword
                                    .setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                        mPassword.setSelection(mPassword.getText().length());
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Only the OK button passes this test; any other view, Cancel included, just
            // dismisses. An empty field returns early, leaving the dialog open.
            if (!v.equals(mCancel) && v.equals(mOk)) {
                if (mUserId.length() <= 0 || mPassword.length() <= 0) {
                    return;
                }
                String id = mUserId.getText().toString();
                String pass = mPassword.getText().toString();
                // Credentials are written before `startUNCService`, which reads them from
                // preferences. `commit` writes synchronously, so the new values are in place when
                // that read happens.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(pass)) {
                    SharedPreferences.Editor editer = PreferenceManager.getDefaultSharedPreferences(
                            UNCDownloadManagerActivity.this).edit();
                    editer.putString(PREF_UNC_USER_ID, id);
                    editer.putString(PREF_UNC_USER_PASSWORD, Password.encode(pass));
                    editer.commit();
                }

                // The item is fetched again by the position saved in `onGroupClick`, since the
                // dialog holds no item of its own.
                UNCItemData item = getItemData(mSelectedPos);
                startUNCService(item);
            }
            dismiss();
        }
    }

    /**
     * Removes finished download entries whose local file no longer exists.
     */
    private AsyncTask<ContentResolver, Void, Void> mFileCheckTask = new AsyncTask<ContentResolver, Void, Void>() {
        @Override
        protected Void doInBackground(ContentResolver... params) {
            // The whole check is skipped while the SD card is unmounted, so files on unreachable
            // storage are not treated as missing and their rows are kept.
            if (Utils.isSdCardMounted()) {
                ContentResolver resolver = params[0];

                Cursor cursor = resolver.query(EasSettings.UNCManager.CONTENT_URI, PROJECTION, null,
                        null, "_id COLLATE LOCALIZED DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int status = cursor.getInt(cursor
                                .getColumnIndexOrThrow("unc_download_status"));
                        // Only check DONE status Item.
                        if (status == 2) {
                            String localPath = cursor.getString(cursor
                                    .getColumnIndexOrThrow("unc_local_path"));
                            if (!TextUtils.isEmpty(localPath)) {
                                File file = new File(localPath);
                                if (!file.exists()) {
                                    final long id = cursor.getLong(cursor
                                            .getColumnIndexOrThrow("_id"));
                                    resolver.delete(EasSettings.UNCManager.CONTENT_URI, "_id="
                                            + id, null);
                                    // The adapter's map is changed only on the UI thread, which is
                                    // also where the list reads it, so the id is removed there.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (mListAdapter != null) {
                                                mListAdapter.deleteItemForExpanded(id);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                // This is a plain `query` rather than a managed one, so the task must close the
                // cursor itself.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    };   
    
    /**
     * Packs the launch data into a `DecryptFileData`, leaving the URI or path unset when null, and
     * runs the task with it. A null task means decryption is off, and nothing happens.
     */
    private static void startDecryptTask(AsyncDecryptFileTask task, Intent intent, int pathType, String mimeType, Uri fileUri, String filePath) {
    	if (task != null) {
			DecryptFileData data = new DecryptFileData();
			data.origianlIntent = intent;
			data.pathType = pathType;
			if (fileUri != null)
				data.fileUri = fileUri;
			if (filePath != null)
				data.filePath = filePath;
			data.mimeType = mimeType;
			task.execute(data);
    	}
    }

    /**
     * Shows the shared progress dialog, writes a decrypted copy through
     * `DataEncryption.getDecryptAttachment` in the background, points the viewer intent at that
     * copy, then dismisses the dialog and launches it.
     */
    class AsyncDecryptFileTask extends
            AsyncTask<DecryptFileData, Void, Void> {
        @Override
        protected void onPreExecute() {
        	
        	// `onPreExecute` already runs on the UI thread, so `runOnUiThread` runs the runnable
        	// at once; nothing is shown once the activity is finishing.
        	final Activity acitivity = (Activity) UNCDownloadManagerActivity.this;
            if (!acitivity.isFinishing()) {
            	acitivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The showing check stops a second task from showing the dialog twice; a
                        // null dialog, as after `onDestroy`, is skipped.
                        if (null != UNCDownloadManagerActivity.mDecodeDlg
                                && !UNCDownloadManagerActivity.mDecodeDlg.isShowing() && null != UNCDownloadManagerActivity.mDecodeDlg.getContext()) {
                            UNCDownloadManagerActivity.mDecodeDlg.show();
                        }
                    }
                });
                super.onPreExecute();
			}
        }

        @Override
        protected Void doInBackground(DecryptFileData... params) {
            final DecryptFileData data = params[0];

            String fileName = DataEncryption.getDecryptAttachment(UNCDownloadManagerActivity.this,
            		data.pathType, data.fileUri, data.filePath);
            switch (data.pathType) {
            	case 0: {
                    Utils.mediaScan(UNCDownloadManagerActivity.this.getApplicationContext(),
                            fileName, new EmMediaScanCompleteListener() {
                                @Override
                                public void onScanComplete(String path, Uri uri, Object userData) {
                                	Intent intent = data.origianlIntent;
                                	if (uri != null) {
                                		intent.setData(uri);
                                	} else {
                                		Uri fileUri = EasLocalFileProvider.constructRawUri(fileName, (null == data.mimeType ? "*/*" : data.mimeType));
                                		intent.setDataAndType(fileUri, (null == data.mimeType ? "*/*" : data.mimeType));
                                		if (null == data.mimeType || true == "*/*".equals(data.mimeType)) {
                                			intent = Intent.createChooser(intent, null);
                                        }
                                	}
                                    processFinish(intent, fileName);
                                }
                            }, null);
            		break;
            	}
            	case 2: {
                	Uri fileUri = Uri.fromFile(new File(fileName));
                	Intent intent = data.origianlIntent;
                	intent.setDataAndType(fileUri,
                			(null == data.mimeType ? "*/*" : data.mimeType));
            		if (null == data.mimeType || true == "*/*".equals(data.mimeType)) {
            			intent = Intent.createChooser(intent, null);
        			}
            		processFinish(intent, fileName);
            		break;
            	}
            }
            return null;
        }
        
        /**
         * Dismisses the progress dialog on the UI thread, then launches the intent. When no
         * activity handles it, the launch is retried as a chooser with a MIME type guessed from
         * the file name by `FetchAttachmentJob.getMimeType`. Nothing is launched once the activity
         * is finishing.
         */
        private void processFinish(Intent intent, String fileName) {
        	final Activity acitivity = (Activity) UNCDownloadManagerActivity.this;
            if (!acitivity.isFinishing()) {
            	acitivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (null != UNCDownloadManagerActivity.mDecodeDlg
                                && UNCDownloadManagerActivity.mDecodeDlg.isShowing()) {
                            UNCDownloadManagerActivity.mDecodeDlg.dismiss();
                        }
                    }
                });
                if (intent != null) {
                    try {
                    	startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    	// Without a decrypted file name there is nothing to retry with, so the
                    	// failed launch ends here.
                    	if(!TextUtils.isEmpty(fileName)) {
                            String mime = FetchAttachmentJob.getMimeType("application/octet-stream", fileName);
                            Uri uri = Uri.fromFile(new File(fileName));
                            intent.setDataAndType(uri, (mime == null ? "*/*" : mime));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(intent, null));
                    	}
                    }
                }
            }
        } 
    }  
}
