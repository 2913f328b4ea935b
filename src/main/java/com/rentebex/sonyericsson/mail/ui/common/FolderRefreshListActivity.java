/*
 * An abstract list activity for picking a folder; each subclass supplies the URI, the folder kind,
 * the stored selected id, the label of the "all" entry and the list adapter. loadFolder reads the
 * folder rows sorted by type and then by localized name. It puts a synthetic "all" entry with id
 * -1 first and resets the stored id to -1 when that folder is no longer present. While the
 * activity is resumed, a broadcast receiver turns the title-bar progress on and off for folder
 * sync start, done and failure. It also reloads the list when folders change. The options menu has
 * a refresh item that starts the folder sync service and is disabled while a sync runs.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

import java.util.ArrayList;

public abstract class FolderRefreshListActivity extends LockListActivity {

    /**
     * Id given to the synthetic "all folders" entry, and the stored id used when the saved folder
     * is missing.
     */
    public static final long ALL_FOLDER_RID = -1;

    private final static int MENU_ITEM_SYNC_NOW = Menu.FIRST;

    /**
     * loadFolder reads these columns by position: index 1 is _id and index 2 is display_name, so
     * reordering the array changes what it reads.
     */
    private static String[] mProjection = new String[]{
        "folder_id",
        "_id",
        "display_name",
        "parent_id",
        "folder_type",
    };
    
    /**
     * Set by requestLoadFolder and read by subclasses through getFolderList; it stays null until
     * the first load.
     */
    private ArrayList<FolderItem> mFolderList;
	
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED"))
			{
				// Folder sync started
				refreshSyncProgress(true);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED")
					|| action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE"))
			{
				// Folder sync finished or failed
				refreshSyncProgress(false);
			}
			else if ("com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED".equals(action))
			{
				// A missing extra counts as 0, so the list is reloaded only when at least one add,
				// update or delete is reported.
				int nAddItem = intent.getIntExtra("nAddedFolders", 0);
				int nUpdateItem =    intent.getIntExtra("nUpdatedFolders", 0);
				int nDeleteItem =    intent.getIntExtra("nDeletedFolders", 0);
				if (nAddItem + nUpdateItem + nDeleteItem > 0) {
					// Folder List change.
					requestLoadFolder();
				}
			}
		}
	};
	
	public static final class FolderItem {
        public long id;
        public CharArrayBuffer name = new CharArrayBuffer(64);
    }
    
	private void refreshSyncProgress(boolean bVisible)
	{
		setProgressBarIndeterminateVisibility(bVisible);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		// The window feature must be requested before any content view is set, so subclasses have
		// to set content after this call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Pairs with the registration in onResume, so broadcasts are handled only while the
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

	protected ArrayList<FolderItem> getFolderList() {
		return mFolderList;
	}
	
    protected void requestLoadFolder() {
    	mFolderList = loadFolder(this, true);
    	// The adapter is rebuilt after the list is replaced, so a subclass building it can read
    	// the fresh getFolderList.
    	setListAdapter(getFolderArrayAdapter(this));
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is put in group 1 so that onPrepareOptionsMenu can enable or disable it as a
        // group.
        menu.add(1, MENU_ITEM_SYNC_NOW, 0, R.string.refresh_folders)
            .setIcon(R.drawable.ic_menu_sync)
            .setAlphabeticShortcut('s');

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checked each time the menu is about to show, so the refresh item is greyed out while
    	// this folder kind is syncing.
    	if (isOnGoingSync()) {
    		menu.setGroupEnabled(1, false);
    	} else {
    		menu.setGroupEnabled(1, true);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

	private boolean isOnGoingSync() {
		ContentResolver cr = getContentResolver();
		return EasUtils.isFolderSynchronizing(cr, getFolderKind());
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case MENU_ITEM_SYNC_NOW:
            syncStart();
        	break;
        default:
        	break;
        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }
    
	private void syncStart() {
		Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS");
		this.startService(svc);
	}

	public ArrayList<FolderItem> loadFolder(Context context, boolean useAll) {
		ContentResolver cr = context.getContentResolver();
		ArrayList<FolderItem> calendarList = new ArrayList<FolderItem>();

		long folderId = getFolderId();
		Uri uri = getUri();
		String allFolderName = getFolderName(); 
		boolean bValidate = false;
		
		Cursor cursor = cr.query(uri,
				mProjection, null, null, 
				"folder_type ASC, display_name COLLATE LOCALIZED ASC");

		if (cursor != null)
			try {
				if (cursor.moveToFirst()) {
					do {
						FolderItem itemList = new FolderItem();
						// Position 1 is _id from mProjection; the folder_id column at position 0
						// is not read.
						itemList.id = cursor.getLong(1);
						cursor.copyStringToBuffer(2, itemList.name);
						calendarList.add(itemList);
						if (itemList.id == folderId)
							bValidate = true;
						
					} while (cursor.moveToNext());
					// The "all" entry is added only when useAll is set and at least one row
					// exists; an empty result gives an empty list.
					if (useAll) {
						FolderItem itemList = new FolderItem();
						itemList.name.data = allFolderName.toCharArray();
						itemList.name.sizeCopied = itemList.name.data.length;
						itemList.id = ALL_FOLDER_RID;
						calendarList.add(0, itemList);
					}
				}
			} finally {
				cursor.close();
			}
		
		// bValidate stays false when no row has the stored id, and also when the cursor is null or
		// empty. Example: stored id 12 with rows 3 and 5 gives setFolderId(-1).
		if (!bValidate) {
			setFolderId(ALL_FOLDER_RID);
		}
		return calendarList;
	}

	protected abstract long getFolderId();
	protected abstract void setFolderId(long folderId);
	protected abstract Uri getUri();
	protected abstract int getFolderKind();
	protected abstract String getFolderName();
	protected abstract ListAdapter getFolderArrayAdapter(Context c);

}
