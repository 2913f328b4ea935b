/*
 * Builds the flat, two-level list behind a contact picker: folders from the EAS contacts folder
 * table, each followed by its contacts. loadData clears and refills mItems with accepted folders,
 * then calls contactLoadData. contactLoadData queries each folder's contacts and inserts them
 * right after their folder. Subclasses must set mProjection, mFilterClause, mOrderBy and the mSub*
 * fields before calling loadData. Subclasses also supply the abstract hooks that choose images and
 * add extra items.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.CRC32;

public abstract class ContactPickerTreeUI extends LockActivity {
    public static final String TAG = FolderTreeUI.class.getSimpleName();
    protected FolderListView mflv;
    protected ArrayList<FolderItem> mItems;
    public static final int ITEM_TYPE_ITEM = 1;
    public static final int ITEM_TYPE_FOLDER = 2;
    protected ArrayList<Integer> mImgResourceList;
    protected String   mFilterClause;
    protected String   mOrderBy;
    protected String[] mProjection;
    protected String   mSubFilterClause;
    protected String[] mSubProjection;
    protected String   mSubOrderBy;

    public static final String KEY_SHARED_DATA = "KEY_SHARED_DATA";
    // Key to specify the filter
    public static final String KEY_FILTER_CLAUSE = "FILTER_CLAUSE" ;
    private static final int MENU_ITEM_SYNC_NOW = Menu.FIRST;
    protected EASVersion mEasVersion;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature request must come before any setContentView, so subclasses have to
        // call super.onCreate before setting their layout.
        super.onCreate(savedInstanceState);
        // Show progress spinner
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Attempt to get the protocol version and store it
        try {
            // If the account is not ready, the exception is only printed and mEasVersion stays
            // null.
            mEasVersion = Account.getDefault(this).getProtocolVersion();
        }
        catch (Account.AccountNotReadyException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hook for subclasses to push the current mItems back into the list view.
     */
    public abstract void refrashAdapter();
    
    /**
     * Returns a position in the subclass's image list; it is called after each item's type and
     * multi_checked are set.
     */
    public abstract int getFolderImgIdx(FolderItem folderItem);
    
    /**
     * Lets a subclass accept folder types that loadData would otherwise skip.
     */
    public abstract boolean isExtraCondition(int folderType);
    
    /**
     * Called with the folders whose contacts will be loaded, before contactLoadData runs. It is
     * called with null when the folder query returns no rows.
     */
    public abstract void specialItemAdd(Vector<FolderItem> itemList);

    /**
     * Called for each contact item just before it is inserted into mItems.
     */
    public abstract void specialItemValueAdd(FolderItem folderItem);
    
    public class FolderItem extends FolderListView.FolderTreeItem
    {
        // For Data
        public int depth;
        /**
         * Holds the EAS folder_type for folders and -1 for contacts.
         */
        public int type;
        public int item_type;
        /**
         * Server folder id; contactLoadData binds it as the query argument, so it is only set on
         * folder items.
         */
        public String folder_id;

        public FolderItem(long _id, long _pid, String _name) {
            super(_id, _pid, _name);
        }

        public FolderItem(long _id, long _pid, String _name, int checked) {
            super(_id, _pid, _name);
        }
    }

    public class SubFolderItem extends FolderItem
    {
        public String mail_address;
        public String file_as;

        public SubFolderItem(long _id, long _pid, String _name) {
            super(_id, _pid, _name);
        }

        public SubFolderItem(long _id, long _pid, String _name, int checked) {
            super(_id, _pid, _name);
        }
    }

    /**
     * Each contact is inserted at ++pidx, so the folder's contacts follow it in mItems in cursor
     * order.
     */
    public void contactLoadData(FolderItem[] root_items){
        for (FolderItem item : root_items) {
            FolderItem parentItem = item;
            int parentFolderIndex = mItems.indexOf(parentItem);
            int pidx = parentFolderIndex;

            // If the subclass gave a sub-filter, it is ANDed with the folder match, keeping the
            // single placeholder that clauseArgs fills.
            String clause = "folder_id = ?";
            if (!TextUtils.isEmpty(mSubFilterClause)) {
                clause = "(" + mSubFilterClause + ") AND folder_id = ?";
            }
            String[] clauseArgs = { String.valueOf(item.folder_id) };

            Cursor childCursor = getContentResolver().query(EasContacts.Contacts.CONTENT_URI, mSubProjection, clause, clauseArgs, mSubOrderBy);
            if (childCursor != null) {
                // A folder whose query returns no contacts is dropped from mItems.
                if (childCursor.getCount() == 0) {
                    mItems.remove(parentFolderIndex);
                }
                try {
                    if (childCursor.moveToFirst()) {
                        do {
                            CharArrayBuffer tmpName = new CharArrayBuffer(64);
                            childCursor.copyStringToBuffer(childCursor.getColumnIndex("file_as"), tmpName);

                            String contact_item_id = childCursor.getString(childCursor.getColumnIndex("item_id"));

                            // The item id is the CRC32 of the item_id string's bytes, a value from
                            // 0 to 2^32-1. Rows with a null item_id are skipped, because continue
                            // in a do-while goes straight to moveToNext.
                            long sub_item_id = 0;
                            if (contact_item_id != null) {
                                byte[] buf= contact_item_id.getBytes();
                                CRC32 crc32 = new CRC32();
                                crc32.update(buf);
                                sub_item_id = crc32.getValue();
                            } else {
                                continue;
                            }
                            SubFolderItem subItem = new SubFolderItem(sub_item_id, parentItem.id, String.valueOf(tmpName.data, 0, tmpName.sizeCopied));
                            subItem.depth = parentItem.depth + 1;
                            subItem.type = -1;
                            subItem.item_type = ContactPickerTreeUI.ITEM_TYPE_ITEM;
                            subItem.file_as = childCursor.getString(childCursor.getColumnIndex("file_as"));
                            // The address falls back from email1 to email2 to email3. If all three
                            // are empty it becomes "", so mail_address is never null.
                            String tempEmailAddress = childCursor.getString(childCursor.getColumnIndex("email1"));
                            if (!TextUtils.isEmpty(tempEmailAddress)) {
                                subItem.mail_address = tempEmailAddress;
                            } else {
                                tempEmailAddress = childCursor.getString(childCursor.getColumnIndex("email2"));
                                if (!TextUtils.isEmpty(tempEmailAddress)) {
                                    subItem.mail_address = tempEmailAddress;
                                } else {
                                    tempEmailAddress = childCursor.getString(childCursor.getColumnIndex("email3"));
                                    if (!TextUtils.isEmpty(tempEmailAddress)) {
                                        subItem.mail_address = tempEmailAddress;
                                    } else {
                                        subItem.mail_address = "";
                                    }
                                }
                            }
                            // The item starts unchecked, so getFolderImgIdx sees multi_checked
                            // false.
                            subItem.multi_checked = false;

                            int img_idx = getFolderImgIdx(subItem);
                            subItem.folder_img_idx = img_idx;

                            specialItemValueAdd(subItem);

                            mItems.add(++pidx, subItem);
                        } while (childCursor.moveToNext());
                    }
                } finally {
                    childCursor.close();
                }
            }
        }
    }

    /**
     * The old list is discarded first, so every call rebuilds mItems from scratch. If the folder
     * query returns null, mItems stays empty.
     */
    public void loadData(){
        String clause;
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
        mItems = new ArrayList<FolderItem>();
        Vector<FolderItem> itemListVector = null;

        clause = mFilterClause;
        // This single argument fills the one placeholder that mFilterClause must contain.
        String whereClause[] = {"rentebex:search_folder"};
        Cursor cursor = getContentResolver().query(EasContacts.Folders.CONTENT_URI, mProjection, clause, whereClause, mOrderBy);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    itemListVector = new Vector<FolderItem>(cursor.getCount());
                    do {
                        int folderType = cursor.getInt(cursor.getColumnIndex("folder_type"));

                        // Skip folder types that are not accepted
                        if(!EasConstants.FolderTypes.isMailFolder(folderType)
                                && !EasConstants.FolderTypes.isGenericFolder(folderType)
                                && !EasConstants.FolderTypes.isCalendarFolder(folderType)
                                && !EasConstants.FolderTypes.isContactsFolder(folderType)
                                && !EasConstants.FolderTypes.isTasksFolder(folderType)
                                && !isExtraCondition(folderType))
                       {
                            continue;
                        }
                        CharArrayBuffer tmpName = new CharArrayBuffer(64);
                        // The folder name is read from column position 1, so mProjection must put
                        // the name column second.
                        cursor.copyStringToBuffer(1, tmpName);                  // folder name
                        // Parent id 0 marks top-level folders.
                        FolderItem itemList = new FolderItem(cursor.getLong(cursor.getColumnIndex("_id")), 0L , String.valueOf(tmpName.data, 0, tmpName.sizeCopied));
                        itemList.depth = 0;                                     // Basically, contacts are linear folder list.
                        itemList.type = folderType;
                        itemList.item_type = ContactPickerTreeUI.ITEM_TYPE_FOLDER;
                        itemList.folder_id = cursor.getString(cursor.getColumnIndexOrThrow("folder_id"));
 
                        itemList.multi_checked = false;
                        int img_idx = getFolderImgIdx(itemList);
                        itemList.folder_img_idx = img_idx;
                        mItems.add(itemList);

                        // Contacts of the deleted items folder (type 4) are not loaded
                        if(folderType != EasConstants.FolderTypes.DEFAULT_DELETED) {
                                // Deleted-items folders still appear in mItems but stay out of the
                                // vector, so their contacts are never queried.
                                itemListVector.add(itemList);
                        }
                    } while (cursor.moveToNext());

                    specialItemAdd(itemListVector);

                    // The vector is copied into an array because contactLoadData takes
                    // FolderItem[].
                    if(itemListVector.size() > 0){
                        FolderItem[] tempitemList = new FolderItem[itemListVector.size()];
                        for (int i = 0; i < itemListVector.size(); i++) {
                            tempitemList[i] = itemListVector.get(i);
                        }
                        contactLoadData(tempitemList);
                    }
                } else {
                    specialItemAdd(null);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
