/*
 * Loads the account's folder hierarchy from EmailProvider into one flat list, mItems, in
 * depth-first order with a depth per item, for a FolderListView to draw as a tree. loadData reads
 * the root folders, then recursiveLoadData queries each level's subfolders and inserts them right
 * after their parent. Both queries share mProjection, mFilterClause and mOrderBy, which subclasses
 * must set before loadData runs, and subclasses supply the abstract hooks that filter types, pick
 * icons and refresh the adapter. The activity also offers a folder-sync menu item and, while
 * resumed, listens for sync broadcasts to toggle the title-bar spinner and reload on folder
 * changes.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base activity that loads the folder hierarchy into a flat, depth-ordered
 * list for a FolderListView.
 */
public abstract class FolderTreeUI extends LockActivity {
    public static final String TAG = FolderTreeUI.class.getSimpleName();
    public static final String KEY_SHARED_DATA = "KEY_SHARED_DATA";
    
    /**
     * Intent extra key for an extra selection that subclasses may combine with their own filter.
     */
    public static final String KEY_FILTER_CLAUSE = "FILTER_CLAUSE";

    /**
     * Shifting by zero leaves the value equal to Menu.FIRST.
     */
    private static final int MENU_ITEM_SYNC_NOW = Menu.FIRST << 0;

    protected FolderListView mflv;

    /**
     * Row model for the list, adding the values the hooks and the row views need. The second
     * constructor takes a checked flag but ignores it.
     */
    public class FolderItem extends FolderListView.FolderTreeItem {
        /**
         * Zero for root folders, parent's depth plus one below them.
         */
        public int depth;

        public int type;

        public int unreadCount;

        public int syncMode;

        public int starMark;

        public FolderItem(long _id, long _pid, String _name) {
            super(_id, _pid, _name);
        }

        public FolderItem(long _id, long _pid, String _name, int checked) {
            super(_id, _pid, _name);
        }
    }

    /**
     * Depth-first flat list of every accepted folder. loadData replaces it with a new object on
     * each call, so views must be handed the current reference again afterwards.
     */
    protected ArrayList<FolderItem> mItems;

    protected ArrayList<Integer> mImgResourceList;
    protected String[] mProjection;
    protected String mFilterClause;
    protected String mOrderBy;
    /**
     * Stays null if the default account is not ready in onCreate.
     */
    protected EASVersion mEasVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so subclasses must
        // call super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        try {
            mEasVersion = Account.getDefault(this).getProtocolVersion();
        } catch (Account.AccountNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts each item's children directly after it, then recurses on them, which gives
     * pre-order. Example: mItems [A, B] with A's children A1, A2 becomes [A, A1, A2, B], then A1's
     * children land after A1 and before A2.
     */
    public void recursiveLoadData(FolderItem[] itemList) {
        for (FolderItem item : itemList) {
            FolderItem parentItem = item;
            // Children are inserted after the position indexOf finds, so each item passed in must
            // already be in mItems.
            int pos = mItems.indexOf(parentItem);
            final Uri subFoldersUri = ContentUris.withAppendedId(EmailProvider.Folders.CONTENT_FILTER_URI,
                    item.id);

            // The single selection argument fills the one ? placeholder that mFilterClause must
            // contain.
            Cursor c = getContentResolver().query(subFoldersUri,
                    mProjection, mFilterClause, new String[] {
                        "rentebex:search_folder"
                    }, mOrderBy);

            if (c != null) {
                try {

                    if (c.moveToFirst()) {
                        Vector<FolderItem> tmpList = new Vector<FolderItem>(c.getCount());
                        do {
                            FolderItem tmpItem;
                            final int type = c.getInt(c.getColumnIndex("folder_type"));
                            // Rows whose type matches none of the accepted categories, including
                            // the subclass's extra condition, are skipped and their subtrees are
                            // never loaded.
                            if (!EasConstants.FolderTypes.isMailFolder(type) && !EasConstants.FolderTypes.isGenericFolder(type) && !EasConstants.FolderTypes.isCalendarFolder(type)
                                    && !EasConstants.FolderTypes.isContactsFolder(type) && !EasConstants.FolderTypes.isTasksFolder(type) && !isExtraCondition(type)) {
                                continue;
                            }
                            CharArrayBuffer tmpName = new CharArrayBuffer(64);
                            // Reads the display name by position, so mProjection must put the name
                            // column second.
                            c.copyStringToBuffer(1, tmpName);
                            tmpItem = new FolderItem(
                                    c.getLong(c.getColumnIndex(BaseColumns._ID)), parentItem.id,
                                    String.valueOf(tmpName.data, 0, tmpName.sizeCopied));
                            tmpItem.depth = parentItem.depth + 1;
                            tmpItem.type = type;
                            final int unreadCount = c.getInt(c.getColumnIndex("unread_count"));
                            tmpItem.unreadCount = unreadCount;
                            final int syncPolicy = c.getInt(c.getColumnIndex("auto_sync"));
                            tmpItem.syncMode = syncPolicy;
                            final int starMark = c.getInt(c.getColumnIndex("star_mark"));
                            tmpItem.starMark = starMark;
                            // Only syncable folder types can show as checked, and then only when
                            // auto_sync is nonzero.
                            if (EmailProvider.Folders.isSyncable(type)) {
                            	tmpItem.multi_checked = (syncPolicy != 0);
                            } else {
                                tmpItem.multi_checked = false;
                            }
                            tmpItem.multi_star_checked = (starMark == 1);

                            // Runs after type and multi_checked are set, because icon choice may
                            // depend on both.
                            tmpItem.folder_img_idx=getFolderImgIdx(tmpItem);
                            // This hook runs only for subfolders, never for root folders.
                            specialItemValueAdd(tmpItem);

                            // Pre-increment keeps siblings in query order, each placed after the
                            // previous one.
                            mItems.add(++pos, tmpItem);
                            tmpList.add(tmpItem);
                        } while (c.moveToNext());

                        if (tmpList.size() > 0) {
                            FolderItem[] tempitemList = new FolderItem[tmpList.size()];
                            for (int i = 0; i < tmpList.size(); i++) {
                                tempitemList[i] = tmpList.get(i);
                            }
                            recursiveLoadData(tempitemList);
                        }
                    }
                } finally {
                    c.close();
                }
            }

        }
    }

    public abstract void specialItemAdd(Vector<FolderItem> tmpList);
    public abstract void specialItemValueAdd(FolderItem tmpItem);
    public abstract boolean isExtraCondition(int type);
    public abstract int getFolderImgIdx(FolderItem tmpItem);
    /**
     * Rebuilds mItems from the root folders down. If the query returns null or no rows, mItems
     * stays empty.
     */
    public void loadData() {
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
        mItems = new ArrayList<FolderItem>();
        Cursor c = getContentResolver().query(EmailProvider.Folders.CONTENT_URI_ROOT_FOLDERS,
                mProjection, mFilterClause, new String[] {
                    "rentebex:search_folder"
                }, mOrderBy);

        if (c != null) {
            try {

                if (c.moveToFirst()) {
                    Vector<FolderItem> tmpList = new Vector<FolderItem>(c.getCount());
                    do {
                        FolderItem tmpItem;
                        final int type = c.getInt(c.getColumnIndex("folder_type"));
                        if (!EasConstants.FolderTypes.isMailFolder(type) && !EasConstants.FolderTypes.isGenericFolder(type) && !EasConstants.FolderTypes.isCalendarFolder(type)
                                && !EasConstants.FolderTypes.isContactsFolder(type) && !EasConstants.FolderTypes.isTasksFolder(type) && !isExtraCondition(type)) {
                           continue;
                        }

                        CharArrayBuffer tmpName = new CharArrayBuffer(64);
                        c.copyStringToBuffer(1, tmpName);
                        tmpItem = new FolderItem(c.getLong(c.getColumnIndex(BaseColumns._ID)),
                                0L, String.valueOf(tmpName.data, 0, tmpName.sizeCopied));
                        // Root rows get parent id 0 and depth 0.
                        tmpItem.depth = 0;
                        tmpItem.type = type;
                        final int unreadCount = c.getInt(c.getColumnIndex("unread_count"));
                        tmpItem.unreadCount = unreadCount;
                        final int syncPolicy = c.getInt(c.getColumnIndex("auto_sync"));
                        tmpItem.syncMode = syncPolicy;
                        final int starMark = c.getInt(c.getColumnIndex("star_mark"));
                        tmpItem.starMark = starMark;
                        if (EmailProvider.Folders.isSyncable(type)) {
                        	tmpItem.multi_checked = (syncPolicy != 0);
                        } else {
                            tmpItem.multi_checked = false;
                        }
                        tmpItem.multi_star_checked = (starMark == 1);
                        tmpItem.folder_img_idx=getFolderImgIdx(tmpItem);

                        mItems.add(tmpItem);
                        // do not load subfolders of the deleted items folder
                        if (type != 4) {
                            tmpList.add(tmpItem);
                        }
                    } while (c.moveToNext());
                    // Subclasses may add entries to the list about to be expanded. Items added
                    // here get their subfolders loaded but are not put into mItems by this method.
                    specialItemAdd(tmpList);
                    if (tmpList.size() > 0) {
                        FolderItem[] tempitemList = new FolderItem[tmpList.size()];
                        for (int i = 0; i < tmpList.size(); i++) {
                            tempitemList[i] = tmpList.get(i);
                        }
                        recursiveLoadData(tempitemList);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Opens the mail search screen in a new task, resetting that task if needed.
     */
    private void selectSearchMethod() {
        final Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        startActivity(intent);
    }
  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public abstract void refrashAdapter();
    
    private void refreshSyncProgress(boolean bShow) {
        setProgressBarIndeterminateVisibility(bShow);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        // The item is placed in group Menu.FIRST so onPrepareOptionsMenu can enable or disable it
        // as a group.
        item = menu.add(Menu.FIRST, MENU_ITEM_SYNC_NOW, 0, R.string.refresh_folders);
        item.setIcon(R.drawable.ic_menu_refresh);
        item.setAlphabeticShortcut('s');
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Blocks a second sync request while a folder sync is already running.
        if (isOnGoingSync()) {
            menu.setGroupEnabled(Menu.FIRST, false);
        } else {
            menu.setGroupEnabled(Menu.FIRST, true);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    private boolean isProtocol2003() {
        // True only for a known protocol version older than 12.0, and false when the version could
        // not be read.
        return mEasVersion != null && mEasVersion.compareTo(EASVersion.EAS_12_0) < 0;
    }
    
    private boolean isOnGoingSync() {
        return EasUtils.isFolderSynchronizing(getContentResolver(), 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case MENU_ITEM_SYNC_NOW:
            syncStart();
            break;
        }

        // Reports every selection as handled, whatever its id.
        return true;
    }
    
    private void syncStart() {
        Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS");
        startService(svc);
    }    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the
        // activity is in the foreground.
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED");
        registerReceiver(mIntentReceiver, filter);
        
    }

    /**
     * Shows the spinner on sync start, reloads on folder changes and hides the spinner for every
     * other registered action, that is failure or completion.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED")) {
                refreshSyncProgress(true);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED".equals(action)) {
                int nAddItem = intent.getIntExtra("nAddedFolders", 0);
                int nUpdateItem = intent.getIntExtra("nUpdatedFolders", 0);
                int nDeleteItem = intent.getIntExtra("nDeletedFolders", 0);
                // Missing extras count as zero, so a broadcast without counts triggers no reload.
                if (nAddItem + nUpdateItem + nDeleteItem > 0) {
                    loadData();
                    // Must follow loadData, since the adapter has to receive the new mItems list.
                    refrashAdapter();
                }
            } else {
                refreshSyncProgress(false);
            }
        }

    };   
}
