/*
 * Lets the user choose which folders are synchronized and which are star-marked, writing each
 * change straight to the folder rows in EmailProvider. onCreate prepares the same query inputs as
 * the move view, loads the folders, and wires the list with sync-specific row layouts. Each row's
 * check box, and a tap on the row, go through setSyncFolder, which flips the sync state and sets
 * the star to match. The toggle button goes through setStarMarkFolder, which flips only the star.
 * A sync change also raises the "is_sync_need" preference flag.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;

import java.util.ArrayList;
import java.util.Vector;

public class SyncFolderTreeView extends FolderTreeUI {
    public static final String TAG = SyncFolderTreeView.class.getName();

    // 画像ID
    public static final int FD_IMG_DEF = 0;
    /**
     * These values are positions in mImgResourceList and match the add order in onCreate; e.g.
     * FD_IMG_SYNC_INBOX, 9, is the tenth drawable, ic_list_mail_inbox_synced.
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

        setTitle(R.string.sync_folders);
        setContentView(R.layout.foldertree_multi_list);
        setProgressBarIndeterminateVisibility(false);

        mProjection = new String[] {
                "_id", "display_name", "folder_type",
                "unread_count", "auto_sync", "star_mark"
        };

        // Filterを取得
        mFilterClause = getIntent().getStringExtra("FILTER_CLAUSE");
        // Parentheses keep an OR in the caller's clause from binding across the appended AND.
        if (TextUtils.isEmpty(mFilterClause)) {
            mFilterClause = "folder_id <> ?";
        } else {
            mFilterClause = "(" + mFilterClause + ") AND folder_id <> ?";
        }
        mOrderBy = "display_name COLLATE NOCASE ASC";
        mflv = (FolderListView) findViewById(android.R.id.list);

        // 初期データ読み込み
        loadData();

        // Returning here leaves the list uninitialised, with no click handling.
        if (mItems.isEmpty() == true) {
            Log.v(TAG, "empty data");
            return;
        }

        mflv.init(this, mItems, "com.rentebex.sonyericsson.mail", R.layout.foldertree_sync_item,
                R.layout.foldertree_sync_sub_item);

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
    }

    /**
     * Listeners are reattached on every call because row views are reused for other positions; a
     * listener from an earlier bind would act on the wrong row.
     */
    private FolderListView.SubWidgetCallBack callback = new FolderListView.SubWidgetCallBack() {

        @Override
        public void SubWidgetGetView(final int position, View viewitem, ViewGroup parent) {
            CheckBox cb1 = (CheckBox) viewitem.findViewById(R.id.widget1);
            ToggleButton tb = (ToggleButton) viewitem.findViewById(R.id.widget2);

            final FolderItem item = (FolderItem) mflv.getItem(position);
            // Folders for which isSyncable is not true, and type 4, get no check box. INVISIBLE
            // keeps the column width so rows stay aligned.
            if ((EmailProvider.Folders.isSyncable(item.type) != true) || (item.type == 4)) {
                cb1.setVisibility(View.INVISIBLE);
            } else {
                cb1.setVisibility(View.VISIBLE);
                cb1.setChecked(mflv.isCheckItem(position));
                cb1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSyncFolder(position);
                    }
                });
            }

            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStarMarkFolder(position);
                }
            });

            // The star toggle is shown and enabled for every folder, syncable or not.
            tb.setChecked(mflv.isStarMarkCheckItem(position));
            tb.setEnabled(true);
        }

    };

    /**
     * Flips the row's star state in the list. It then stores the item's multi_star_checked in the
     * star_mark column of that folder's row, addressed by id with no extra where clause.
     */
    public void setStarMarkFolder(int position) {
        FolderItem item = (FolderItem) mflv.getItem(position);
        boolean check = mflv.isStarMarkCheckItem(position);
        mflv.setStarMarkCheckItem(position, !check);
        ContentValues values = new ContentValues();
        values.put("star_mark", item.multi_star_checked);

        getContentResolver().update(
                ContentUris.withAppendedId(
                        EmailProvider.Folders.CONTENT_URI, item.id),
                values, null, null);
    }

    /**
     * Toggles sync for one folder and makes the star follow it. A folder that was unchecked
     * becomes checked and starred, with sync mode 1 stored; unchecking stores mode 0 and clears
     * the star. The star value is then written with the same update setStarMarkFolder uses.
     */
    public void setSyncFolder(int position) {
        final FolderItem item = (FolderItem) mflv.getItem(position);

        // Type 4 is never synchronized here, matching its hidden check box, even when reached by a
        // row tap.
        if (item.type == 4) {
            return;
        }

        if (EmailProvider.Folders.isSyncable(item.type) == true) {
            boolean check = mflv.isCheckItem(position);
            mflv.setCheckItem(position, !check);
            mflv.setStarMarkCheckItem(position, !check);

            EmailProvider.Folders.setSyncMode(getContentResolver(), item.id,
                    (item.multi_checked == true) ? 1 : 0);
            ContentValues values = new ContentValues();
            values.put("star_mark", item.multi_star_checked);
            getContentResolver().update(
                    ContentUris.withAppendedId(
                            EmailProvider.Folders.CONTENT_URI, item.id),
                    values, null, null);

            // The flag lives in a private preferences file of the same name. It is written only
            // when not already true, and nothing here clears it.
            SharedPreferences pref = getSharedPreferences("is_sync_need", 0);
            if (pref.getBoolean("is_sync_need", false) == false) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("is_sync_need", true);
                editor.commit();
            }
        }

        // Redraws the rows so check boxes, stars and icons show the new state; this runs even when
        // nothing changed.
        mflv.notifyDataSetChanged();
    }

    /**
     * A tap anywhere on the row acts like the check box.
     */
    private FolderListView.ItemClickListener onItemClick = new FolderListView.ItemClickListener() {

        @Override
        public void click(int position) {
            setSyncFolder(position);
        }
    };

    @Override
    public void specialItemAdd(Vector<FolderItem> items) {
    }

    /**
     * Same mapping as the move view: synced inbox and sent are tested before their plain cases, so
     * type 5 with multi_checked gives 10 and without it gives 3.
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

    @Override
    public void refrashAdapter() {
        mflv.refreshFolder(this, mItems);
    }
}
