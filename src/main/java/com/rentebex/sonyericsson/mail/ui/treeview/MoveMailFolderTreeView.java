/*
 * Shows the account's folders as a tree so the user can pick where mail is moved, then returns the
 * pick to the caller. onCreate builds the query inputs: a projection, a filter that always ends in
 * "folder_id <> ?", and a case-insensitive name order. It then calls loadData to fill mItems and
 * wires the FolderListView with those items, a row click listener and a per-row widget callback.
 * The drawable list built there is indexed by the FD_IMG_* numbers that getFolderImgIdx returns. A
 * click on a movable folder other than the one in the "FolderRowId" extra ends the activity with
 * that folder's id and the caller's "KEY_SHARED_DATA" bundle; any other click only shows an alert.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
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

public class MoveMailFolderTreeView extends FolderTreeUI {
    public static final String TAG = MoveMailFolderTreeView.class.getName();

    // 画像ID
    public static final int FD_IMG_DEF = 0;
    /**
     * FD_IMG_DEF and these values are positions in mImgResourceList, so the add order in onCreate
     * must match them; e.g. FD_IMG_INBOX, 2, picks the third drawable added, ic_list_mail_inbox.
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.move_to_folder);
        setContentView(R.layout.foldertree_list);

        mProjection = new String[] {
                "_id", "display_name", "folder_type",
                "unread_count", "auto_sync", "star_mark"
        };

        // Filterを取得
        mFilterClause = getIntent().getStringExtra("FILTER_CLAUSE");
        // A caller's clause is wrapped in parentheses so an OR inside it cannot escape the
        // appended AND; "a=1 OR b=2" becomes "(a=1 OR b=2) AND folder_id <> ?".
        if (TextUtils.isEmpty(mFilterClause)) {
            mFilterClause = "folder_id <> ?";
        } else {
            mFilterClause = "(" + mFilterClause + ") AND folder_id <> ?";
        }
        mOrderBy = "display_name COLLATE NOCASE ASC";
        mflv = (FolderListView) findViewById(android.R.id.list);

        // 初期データ読み込み
        loadData();

        // With no folders the method returns before mflv.init, so the click listener, widget
        // callback and image list are never set.
        if (mItems.isEmpty() == true) {
            Log.v(TAG, "empty data");
            return;
        }

        mflv.init(this, mItems, "com.rentebex.sonyericsson.mail", R.layout.foldertree_item,
                R.layout.foldertree_sub_item);

        mflv.setItemClickListener(onItemClick);
        mflv.setSubWidgetEventCallBack(callback);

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

        // -1 means the extra is absent; otherwise the row holding that folder id, as found by
        // getPosition, is made the current list position.
        long select_id = getIntent().getLongExtra("FolderRowId", -1);
        if (select_id != -1) {
            int select_idx = mflv.getPosition(select_id);
            mflv.setPosition(select_idx);
        }
    }

    /**
     * Fills each row's extra widgets. The badge shows the unread count only when it is above zero
     * and is GONE otherwise, so it takes no space. The star image uses INVISIBLE, so rows keep the
     * same layout whether starred or not.
     */
    private FolderListView.SubWidgetCallBack callback = new FolderListView.SubWidgetCallBack() {

        @Override
        public void SubWidgetGetView(int position, View viewitem, ViewGroup parent) {
            TextView tv1 = (TextView) viewitem.findViewById(R.id.widget1);
            ImageView iv2 = (ImageView) viewitem.findViewById(R.id.widget2);
            TextView tvb = (TextView) viewitem.findViewById(R.id.badge);

            FolderItem item = (FolderItem) mflv.getItem(position);

            int unread = item.unreadCount;
            if (unread > 0) {
                tvb.setVisibility(View.VISIBLE);
                tvb.setText(String.valueOf(unread));
            } else {
                tvb.setVisibility(View.GONE);
            }

            if (item.multi_star_checked == true) {
                iv2.setVisibility(View.VISIBLE);
            } else {
                iv2.setVisibility(View.INVISIBLE);
            }
        }

    };

    private FolderListView.ItemClickListener onItemClick = new FolderListView.ItemClickListener() {

        @Override
        public void click(int pos) {
            FolderItem item = (FolderItem) mflv.getItem(pos);
            // The source folder comes from the same extra the caller passed in, and is -1 when
            // absent.
            long mFolderId = getIntent().getLongExtra("FolderRowId", -1);

            // Only a folder whose type isMovable accepts and which is not the source folder is
            // taken; e.g. clicking the source folder itself falls through to the alert.
            if ((EmailProvider.Folders.isMovable(item.type) == true) && (item.id != mFolderId)) {
                Intent result = new Intent();
                result.putExtra("FolderRowId", item.id);

                result.putExtra("KEY_SHARED_DATA",
                        getIntent().getBundleExtra("KEY_SHARED_DATA"));

                // When this runs as tab content, the enclosing activity's result is what the
                // caller receives, so the result is placed there.
                if (MoveMailFolderTreeView.this.getParent() == null) {
                    setResult(RESULT_OK, result);
                } else {
                    // for TabView
                    MoveMailFolderTreeView.this.getParent().
                            setResult(RESULT_OK, result);
                }
                setResult(RESULT_OK, result);

                finish();
            } else {
                // The alert leaves the activity open so another folder can be picked.
                new AlertDialog.Builder(MoveMailFolderTreeView.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                android.R.string.ok, null)
                        .setMessage(R.string.move_alert)
                        .create()
                        .show();
            }
        }

    };

    /**
     * No extra rows are added beyond the loaded folders.
     */
    @Override
    public void specialItemAdd(Vector<FolderItem> items) {
    }

    /**
     * Checks run in order, so the synced inbox and sent cases must come before their plain ones.
     * Type 2 with multi_checked gives 9, and type 2 without it gives 2. Any type not listed gives
     * 8 if multi_checked, else 0.
     */
    @Override
    public int getFolderImgIdx(FolderItem item) {
        int ret = FD_IMG_DEF;

        if ((item.type == 2)
                && (item.multi_checked == true)) {
            ret = FD_IMG_SYNC_INBOX;
        } else if ((item.type == 5)
                && (item.multi_checked == true)) {
            ret = FD_IMG_SYNC_SENT;
        } else if (item.type == 2) {
            ret = FD_IMG_INBOX;
        } else if (item.type == 3) {
            ret = FD_IMG_DRAFTS;
        } else if (item.type == 4) {
            ret = FD_IMG_DELETED;
        } else if (item.type == 5) {
            ret = FD_IMG_SENT;
        } else if (item.type == 6) {
            ret = FD_IMG_OUTBOX;
        } else if (item.multi_checked == true) {
            ret = FD_IMG_SYNC_DEF;
        }

        return ret;
    }

    @Override
    public void specialItemValueAdd(FolderItem item) {
        // 必須処理無
    }

    @Override
    public boolean isExtraCondition(int folder_type) {
        return false;
    }

    /**
     * Rebuilds the list view from the current mItems.
     */
    @Override
    public void refrashAdapter() {
        mflv.refreshFolder(this, mItems);
    }

}
