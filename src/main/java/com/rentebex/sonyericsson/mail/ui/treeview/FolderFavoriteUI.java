/*
 * Rebuilds mItems as a flat, single-level list of favorite folders read from the provider through
 * the subclass's projection, filter clause and sort order. Each row whose folder type passes the
 * type checks, or the subclass's isExtraCondition hook, becomes a FolderItem carrying its unread
 * count, sync mode, star mark and icon index. Matching folders other than the deleted-items type
 * are also collected and handed to specialItemAdd once the cursor is exhausted. The cursor is
 * always closed, even if a row read throws.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

import java.util.ArrayList;
import java.util.Vector;

public abstract class FolderFavoriteUI extends FolderTreeUI {
    public static final String TAG = FolderFavoriteUI.class.getSimpleName();
    @Override
    public void loadData() {
        // The previous list is emptied and dropped; if the query returns no cursor, mItems stays a
        // new empty list and specialItemAdd is not called.
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
        mItems = new ArrayList<FolderItem>();
        Cursor folders = getContentResolver()
                .query(EmailProvider.Folders.CONTENT_URI_FAVORITE, mProjection, mFilterClause,
                        new String[] { "rentebex:search_folder" }, mOrderBy);
        if (folders != null) {
            try {
                if (folders.moveToFirst()) {
                    // Collect the favorite folders (flat list, depth 0)
                    Vector<FolderItem> fistSubList = new Vector<FolderTreeUI.FolderItem>(folders.getCount());
                    do {
                    	 // get the folder type
                        int folderType = folders.getInt(folders.getColumnIndex("folder_type"));
                        if (EasConstants.FolderTypes.isMailFolder(folderType)
                                || EasConstants.FolderTypes.isGenericFolder(folderType)
                                || EasConstants.FolderTypes.isCalendarFolder(folderType)
                                || EasConstants.FolderTypes.isContactsFolder(folderType)
                                || EasConstants.FolderTypes.isTasksFolder(folderType)
                                || isExtraCondition(folderType)) {
                            CharArrayBuffer tmpName = new CharArrayBuffer(64);
                            // The name is read by position, so the second column of mProjection
                            // must hold it; only the first sizeCopied chars of the buffer are
                            // valid.
                            folders.copyStringToBuffer(1, tmpName);
                            // Add the folder
                            FolderItem itemList = new FolderItem(folders.getLong(folders
                                    .getColumnIndex("_id")),
                                    0L, String.valueOf(tmpName.data, 0,
                                            tmpName.sizeCopied));
                            itemList.depth = 0;
                            itemList.type = folderType;
                            itemList.unreadCount = folders.getInt(folders
                                    .getColumnIndex("unread_count"));
                            itemList.syncMode = folders.getInt(folders
                                    .getColumnIndex("auto_sync"));
                            itemList.starMark = folders.getInt(folders
                                    .getColumnIndex("star_mark"));
                            // Checked only when the folder type is syncable and auto_sync is
                            // nonzero, e.g. syncable with auto_sync 2 gives true, non-syncable
                            // always false.
                            if (EmailProvider.Folders.isSyncable(folderType)) {
                                itemList.multi_checked = (itemList.syncMode == 0 ? false : true);
                            } else {
                                itemList.multi_checked = false;
                            }
                            if (itemList.starMark == 1) {
                                itemList.multi_star_checked = true;
                            } else {
                                itemList.multi_star_checked = false;
                            }
                            itemList.folder_img_idx = getFolderImgIdx(itemList);
                            mItems.add(itemList);
                            // Deleted-type folders stay in mItems but are kept out of the list
                            // given to specialItemAdd.
                            if (folderType != EasConstants.FolderTypes.DEFAULT_DELETED) {
                                fistSubList.add(itemList);
                            }
                        }
                    } while (folders.moveToNext());
                    specialItemAdd(fistSubList);
                } else {
                    // An empty result still calls specialItemAdd, with null, so that method must
                    // accept null.
                    specialItemAdd(null);
                }
            } finally {
                folders.close();
            }
        }
    }
}
