/*
 * Activity for choosing the folder that mail should be moved to. It excludes the folder matched by
 * the shared placeholder argument, optionally narrowed by a caller-supplied clause, and loads the
 * list sorted by name. It draws unread badges and a type-based icon for each row. A click on a
 * movable folder other than the current one returns its row id as the result, together with the
 * caller's shared bundle, and any other click shows an alert.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Description: Move mail UI<br>
 * 
 */
public class MoveMailFolderFavoriteView extends FolderFavoriteUI {
    public final static String TAG = MoveMailFolderFavoriteView.class.getName();

    /**
     * The FD_IMG_* values index mImgResourceList, so their numbering must match the order in which
     * onCreate adds the drawables.
     */
    public static final int FD_IMG_DEF = 0;

    public static final int FD_IMG_ALLBOX = 1;

    public static final int FD_IMG_INBOX = 2;

    public static final int FD_IMG_SENT = 3;

    public static final int FD_IMG_OUTBOX = 4;

    public static final int FD_IMG_DRAFTS = 5;

    public static final int FD_IMG_TRASH = 6;

    public static final int FD_IMG_DELETED = 7;

    public static final int FD_IMG_SYNC_DEF = 8;

    public static final int FD_IMG_SYNC_INBOX = 9;

    public static final int FD_IMG_SYNC_SENT = 10;

    /**
     * Fills each row's sub-widgets: it shows the unread badge only for counts above zero and
     * always hides the second widget.
     */
    private FolderListView.SubWidgetCallBack callback = new FolderListView.SubWidgetCallBack() {

        @Override
        public void SubWidgetGetView(final int pos, View v, ViewGroup vg) {
            TextView tv = (TextView) v.findViewById(R.id.widget1);
            ImageView iv = (ImageView) v.findViewById(R.id.widget2);
            TextView badge = (TextView) v.findViewById(R.id.badge);

            FolderItem item = (FolderItem)mflv.getItem(pos);
            final int unreadCount = item.unreadCount;
            if (unreadCount > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(unreadCount));
            } else {
                badge.setVisibility(View.GONE);
            }
            iv.setVisibility(View.GONE);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.move_to_folder);
        setContentView(R.layout.foldertree_list);
        mProjection = new String[] {
            BaseColumns._ID, "display_name", "folder_type",
            "unread_count", "auto_sync", "star_mark"
        };
        // Example: an extra of "a = 1 OR b = 2" becomes "(a = 1 OR b = 2) AND folder_id <> ?". The
        // parentheses keep an OR in the caller's clause from escaping the exclusion.
        mFilterClause = getIntent().getStringExtra(KEY_FILTER_CLAUSE);
        if(TextUtils.isEmpty(mFilterClause)) {
            mFilterClause = "folder_id <> ?";
        } else {
            mFilterClause = "(" + mFilterClause + ") AND folder_id <> ?";
        }
        
        mOrderBy = "display_name COLLATE NOCASE ASC";
        mflv = (FolderListView)findViewById(android.R.id.list);
        loadData();
        // With no folders, the list view is never initialised and no listeners or icons are set.
        if (mItems.isEmpty())
            Log.v(TAG, "empty data");
        else {
            mflv.init(this, mItems, "com.rentebex.sonyericsson.mail",
                    R.layout.foldertree_item, R.layout.foldertree_sub_item);
            mflv.setItemClickListener(onItemClick);
            mflv.setSubWidgetEventCallBack(callback);
            mflv.setHiddenExIcon(true);
            // icons indexed by the FD_IMG_* constants
            mImgResourceList = new ArrayList<Integer>();
            mImgResourceList.add(R.drawable.ic_list_mail_folder);
            mImgResourceList.add(R.drawable.ic_list_mail_all_synced);
            mImgResourceList.add(R.drawable.ic_list_mail_inbox);
            mImgResourceList.add(R.drawable.ic_list_mail_sent_items);
            mImgResourceList.add(R.drawable.ic_list_mail_outbox);
            mImgResourceList.add(R.drawable.ic_list_mail_drafts);
            mImgResourceList.add(R.drawable.ic_list_mail_folder);
            mImgResourceList.add(R.drawable.ic_list_mail_deleted_items);
            mImgResourceList.add(R.drawable.ic_list_mail_folder_synced);
            mImgResourceList.add(R.drawable.ic_list_mail_inbox_synced);
            mImgResourceList.add(R.drawable.ic_list_mail_outbox_synced);
            mflv.setFolderImgList(this, mImgResourceList);
            // FolderRowId carries the folder the mail currently sits in, and the list scrolls to
            // it when it is given.
            long currentId = getIntent().getLongExtra("FolderRowId", -1);
            if (currentId != -1) {
                mflv.setPosition(mflv.getPosition(currentId));
            }
        }
    }

    private FolderListView.ItemClickListener onItemClick = new FolderListView.ItemClickListener() {
        @Override
        public void click(int pos) {
            FolderItem item = (FolderItem)mflv.getItem(pos);
            long currentId = getIntent().getLongExtra("FolderRowId", -1);
            // Moving to the folder the mail is already in counts as an invalid target, the same as
            // a non-movable type.
            if(EmailProvider.Folders.isMovable(item.type) && item.id != currentId) {
                final Intent intent = new Intent();
                intent.putExtra("FolderRowId", item.id);
                // Forwards the caller's bundle unchanged, so the caller can tie the result to its
                // original request.
                intent.putExtra(KEY_SHARED_DATA, getIntent().getBundleExtra(KEY_SHARED_DATA));
                // When hosted inside a parent activity, the result must be set on the parent for
                // the caller to receive it.
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }
                setResult(RESULT_OK, intent);
                finish();
            } else {
                new AlertDialog.Builder(MoveMailFolderFavoriteView.this).setIcon(
                        android.R.drawable.ic_dialog_alert).setPositiveButton(
                        android.R.string.ok, null).setMessage(R.string.move_alert).create().show();
            }
        }

    };

    @Override
    public void refrashAdapter() {
        mflv.refreshFolder(this, mItems);
    }

    @Override
    public void specialItemAdd(Vector<FolderItem> tmpList) {
        
    }

    @Override
    public void specialItemValueAdd(FolderItem tmpItem) {
        
    }

    /**
     * Accepts no extra types, so only the five built-in categories pass the filter.
     */
    @Override
    public boolean isExtraCondition(int type) {
        return false;
    }

    @Override
    public int getFolderImgIdx(FolderItem tmpItem) {
        final int folderType = tmpItem.type;
        int iIdx=FD_IMG_DEF;
        if (folderType == 2 && tmpItem.multi_checked)
        	iIdx = FD_IMG_SYNC_INBOX;
        else if (folderType == 5 && tmpItem.multi_checked)
        	iIdx = FD_IMG_SYNC_SENT;
        else if (folderType == 2)
        	iIdx = FD_IMG_INBOX;
        else if (folderType == 3)
            iIdx = FD_IMG_DRAFTS;
        else if (folderType == 4)
            iIdx = FD_IMG_DELETED;
        else if (folderType == 5)
            iIdx = FD_IMG_SENT;
        else if (folderType == 6)
            iIdx = FD_IMG_OUTBOX;
        else{
            if(tmpItem.multi_checked)
                iIdx = FD_IMG_SYNC_DEF;
            else
                iIdx = FD_IMG_DEF;
        }
        return iIdx;
    }
}
