/*
 * Shows mail messages one at a time in a gallery-backed detail view, drawn from one folder, from
 * every synced folder, or from search results. onCreate resolves the default account and sends the
 * user to the sync activity if that fails. It then builds the view and adapter, reads the row id,
 * folder and search state from saved state or intent extras, attaches sync, fetch and
 * configuration commands to a broadcast receiver, and starts a cursor loader. DetailLoaderCallback
 * builds the SQL selection, and onLoadFinished finds mRowId in the cursor and loads that message
 * body. The menu UI calls back into the activity through MenuOnItemAction and MenuOnItemModel. A
 * background HandlerThread turns temporarily read messages into read ones before Back finishes the
 * activity.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.mail.menu.EmailDetailMenuUi;
import com.rentebex.sonyericsson.mail.ui.mail.menu.EmailMenuUi;
import com.rentebex.sonyericsson.mail.ui.mail.model.EmailBroadcastReceiver;
import com.rentebex.sonyericsson.mail.ui.mail.model.EmailModel;
import com.rentebex.sonyericsson.mail.ui.mail.model.command.EmailChangeConfiguration;
import com.rentebex.sonyericsson.mail.ui.mail.model.command.EmailFetch;
import com.rentebex.sonyericsson.mail.ui.mail.model.command.EmailFolderSync;
import com.rentebex.sonyericsson.mail.ui.mail.model.command.EmailSync;

import java.util.List;

public class MailDetailViewActivity extends AbstractMailActivity {
	private static final String TAG = MailDetailViewActivity.class.getSimpleName();
	
	private MailDetailView mDetailView; 
	private MailDetailAdapter mDetailAdapter;
	private int mFolderType;
	private long mRowId;
	private boolean mHasSearching;
	private String mSearchingKeyword;
	private boolean mHasTimescapeFolder;
	private long mCurrentFolderRid;
	private EmailMenuUi mMenuUi;
	private EmailModel mModel;
	/**
	 * Static, so it is shared by every instance of this activity. onLoadFinished compares against
	 * it to skip reloading a body whose position has not changed, and onStop resets it to -1 so
	 * the next load always reloads.
	 */
	private static int mCurrentPosition = -1;
	private SharedPreferences mPrefs;
	private ProgressDialog mLoadingDlg;
	/**
	 * Loader id passed to both initLoader and restartLoader, so each refresh replaces the same
	 * loader.
	 */
	public static final int LOADING_VIEW = 0;
	private EmailBroadcastReceiver mBroadcastReceiver;
	private AlertDialog mAlertDlg;
	private Looper mLooper;
	private Handler mHandler;
	private boolean mIsSupportedEAS12;
	/**
	 * Built with the no-argument constructor, so it is bound to the thread that creates the
	 * activity, and any message simply restarts the loader there. EmailSync and
	 * EmailChangeConfiguration receive it to trigger reloads.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getLoaderManager().restartLoader(LOADING_VIEW, null, new DetailLoaderCallback());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MenuOnItemAction itemAction = new MenuOnItemAction();
		MenuOnItemModel itemModel = new MenuOnItemModel();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mMenuUi = new EmailDetailMenuUi(this, itemAction, itemModel);
		
		// Priority 10 is Process.THREAD_PRIORITY_BACKGROUND. The looper is quit in onDestroy.
		HandlerThread thread = new HandlerThread(TAG, 10);
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper);
		
		// Must run before setContentView further down, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
        try {
            final Account account = Account.getDefault(this);
            // True when the account's protocol version is 12.0 or later, for example 12.1 or 14.0.
            mIsSupportedEAS12 = (account.getProtocolVersion().compareTo(EASVersion.EAS_12_0) >= 0);
            mModel = new EmailModel(account);
        } catch (Account.AccountNotReadyException e) {
            EasUtils.startSyncActivity(this);
            finish();
            return;
		} catch (RuntimeException e) {
			EasUtils.startSyncActivity(this);
			finish();
			return;
		} 
		setContentView(R.layout.mail_detail_activity);
        setupUi(savedInstanceState);
        
		// The receiver is registered in onResume and unregistered in onPause. The commands route
		// sync, fetch, folder-sync and configuration broadcasts back to this activity.
		mBroadcastReceiver = EmailBroadcastReceiver.createDetailMode();
		mBroadcastReceiver.addCommand(new EmailSync(this, refreshHandler, itemAction));
		mBroadcastReceiver.addCommand(new EmailFetch(this, mDetailView, itemAction));
		mBroadcastReceiver.addCommand(new EmailFolderSync(this, itemAction));
		mBroadcastReceiver.addCommand(new EmailChangeConfiguration(this, refreshHandler, mMenuUi));
        EmailModel.refreshSyncProcess(this);
        startAsyncQuery();
	}
	
	private void setupUi(Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.detail_view);
		mDetailView = new DetailView(this);
		mDetailAdapter = new MailDetailAdapter(this, R.layout.message_view_header, null);
		mDetailView.mGallery.setAdapter(mDetailAdapter);
		layout.addView(mDetailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		Intent intent = getIntent();
		// Saved state takes priority over intent extras, so a recreated activity keeps the message
		// and folder it was showing rather than the ones it was launched with.
		if (savedInstanceState != null) {
			mRowId = savedInstanceState.getLong("mail_row_id", -1);
			mHasSearching = savedInstanceState.getBoolean("mail_search", false);
			mHasTimescapeFolder = savedInstanceState.getBoolean("mail_all_folder", false);
			mSearchingKeyword = savedInstanceState.getString("mail_search_keyword");
			mCurrentFolderRid = savedInstanceState.getLong("mail_folder_rowid", -1);
		} else {
			mRowId = intent.getLongExtra("mail_row_id", -1);
			mHasSearching = intent.getBooleanExtra("mail_search", false);
			mHasTimescapeFolder = intent.getBooleanExtra("mail_all_folder", false);
			mSearchingKeyword = intent.getStringExtra("mail_search_keyword");
			mCurrentFolderRid = intent.getLongExtra("mail_folder_rowid", -1);
		}
		
		// A keyword is only kept while searching, so a stale extra cannot filter the query in
		// onCreateLoader.
		if (!mHasSearching) {
			mSearchingKeyword = null;
		}
		
		// -1 means no folder was given and is normalised to -100, the "all synced folders" value.
		// onCreateLoader treats any negative id as all folders, while updateTitle tests for -100
		// exactly.
		if (mCurrentFolderRid == -1) {
			mCurrentFolderRid = -100L;
		}
		
		// Read from the intent even after a restore. Without an explicit title, updateTitle
		// derives one.
		String title = intent.getStringExtra("mail_title");
		
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		} else {
			updateTitle(this);
		}
		
		// Cancelable progress dialog that stays up until the first non-empty load finishes or the
		// activity pauses.
		mLoadingDlg = new ProgressDialog(this);
		mLoadingDlg.setCancelable(true);
		mLoadingDlg.setMessage(getString(R.string.loading_messages));
		mLoadingDlg.show();
	}
	
	/**
	 * In search mode the title uses the adapter's count at call time, so it may show the old count
	 * until a reload finishes. Otherwise the unread count comes from all synced folders for -100,
	 * or from the one folder. A null folder list leaves the title unchanged. An unknown folder
	 * name resets the folder id to -100 without setting a title. Always returns true.
	 */
	private final boolean updateTitle(final Context context) {
		if (mHasSearching) {
			setTitle(getString(R.string.search_result_title, 
					mDetailAdapter.getCount(), 
					mSearchingKeyword));
		} else {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					int unreadMessages = 0;
		    		if (mCurrentFolderRid == -100L) {
			    		final long[] allBoxRids = EmailModel.getAllSyncFolders(context);
						if (allBoxRids == null) { 
							Log.w(TAG, "allBoxRids is null");
			    			return;
			    		}
		    			unreadMessages = EmailProvider.Folders.getUnreadMessagesCount(context, allBoxRids);
		    		} else {
		   			unreadMessages = EmailProvider.Folders.getUnreadMessagesCount(context, new long[]{mCurrentFolderRid});
		    		}
		    		String folderName = EmailModel.getCurrentFolderName(context, mCurrentFolderRid);
		    		if (folderName == null) {
		    			mCurrentFolderRid = -100L;
		    		} else {
	    				MailDetailViewActivity.this.setTitle(MailDetailViewActivity.this.getResources()
	    						.getString(R.string.item_count_title, folderName, unreadMessages));
					}	
				}
			});
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Pairs with registerReceiver in onResume, and removes the loading dialog so it is not
		// left attached to a paused window.
		mBroadcastReceiver.unregisterReceiver(this);
		hideLoadingMessage();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mCurrentPosition = -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			mBroadcastReceiver.destroy();
			mBroadcastReceiver = null;
		}
		if (mLooper != null) {
			mLooper.quit();
		}
		mHandler = null;
	}
	
	/**
	 * Gaining focus clears the new-mail notification for the folder being viewed.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            UiUtils.clearNewMailsNotification(this, mCurrentFolderRid);
        }
        super.onWindowFocusChanged(hasFocus);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
        // Re-checked on every resume because the account may have changed while the activity was
        // in the background.
        try {
        	final Account account = Account.getDefault(this);
        	mIsSupportedEAS12 = (account.getProtocolVersion().compareTo(EASVersion.EAS_12_0) >= 0);
        } catch (Account.AccountNotReadyException e) {
            Intent intent = getIntent();
            boolean dontMoveWizard = false;
            if (intent != null) {
                // When the intent carries DON_MOVE_WIZARD=true, the activity finishes without
                // launching the sync activity.
                dontMoveWizard = intent.getBooleanExtra("DON_MOVE_WIZARD", false);
            }
    		if (!dontMoveWizard) {
                EasUtils.startSyncActivity(this);
            }
            finish();
            return;
        } 
	    
    	// The kind value 2 is the same one used for mFolderType and in showAlertDlg's sync
    	// request.
    	final boolean bSyncEnabled = EasSettings.SyncSettings.isSyncEnabled(getContentResolver(), 2);
		final boolean bEnoughInternalMemory = Utils.isEnoughInternalMemory();
    	// The memory check wins, so at most one of the two dialogs is shown. The loader is
    	// restarted either way.
    	if (! bEnoughInternalMemory) {
    		showEnoughInternalMemoryAlertDlg();
    	} else if (! bSyncEnabled) {
    		showAlertDlg();    
    	}
    	refreshUi();
    	mBroadcastReceiver.registerReceiver(this);
    }
	
	/**
	 * OK cancels the dialog, and the cancel listener finishes the activity, so both OK and Back
	 * leave the screen.
	 */
	private void showEnoughInternalMemoryAlertDlg() {
		dismissAlertDlg();
		mAlertDlg = new AlertDialog.Builder(this)
        	.setTitle(android.R.string.dialog_alert_title)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setMessage(R.string.out_of_memory_error)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.cancel();
                	}
        	}).create();
		mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		mAlertDlg.show();
	}
	
	/**
	 * OK enables sync for kind 2 and starts the SYNC_ITEMS service, and the activity stays open.
	 * Cancel or Back cancels the dialog, which finishes the activity. Dismissal by OK does not
	 * fire the cancel listener.
	 */
	private void showAlertDlg() {
		dismissAlertDlg();
		int stringId = R.string.popup_enter_mailview_with_disabled_sync;
		mAlertDlg = new AlertDialog.Builder(this)
        	.setTitle(android.R.string.dialog_alert_title)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setMessage(stringId)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {
                	EasSettings.SyncSettings.setSyncEnablePlatform(
                			MailDetailViewActivity.this, 
                			2, 
                			true);
                	Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                	svc.putExtra("FolderKind", 2);
                	startService(svc);
            	}
        	})
	        .setCancelable(true)
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.cancel();
	        	}
	    	}).create();
		mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {  
		    public void onCancel(DialogInterface dialog){  
		        finish();  
			}  
		});
		mAlertDlg.show();
	}
	
	/**
	 * Called before each new dialog so only one alert is tracked at a time. The reference is
	 * cleared only if the dialog was still showing.
	 */
	private void dismissAlertDlg() {
		if (mAlertDlg != null && mAlertDlg.isShowing()) {
			mAlertDlg.dismiss();
			mAlertDlg = null;
		}
	}
	
	
	
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) { 
		// The superclass result is ignored. The menu UI decides whether the item was handled.
		super.onMenuItemSelected(featureId, item);
		return mMenuUi.doMenuAction(item.getItemId());
	}
    
    /**
     * Same as refreshUi. Restarting discards the current loader, and the callback builds a new
     * query from the current field values.
     */
    public void lightRefreshUi() {
		getLoaderManager().restartLoader(LOADING_VIEW, null, new DetailLoaderCallback());
	}
	
	private boolean refreshUi() {
		getLoaderManager().restartLoader(LOADING_VIEW, null, new DetailLoaderCallback());
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenuUi.prepareOptionsMenu(mModel, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Hide the loading progress dialog.
	public void hideLoadingMessage() {
		if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
			mLoadingDlg.dismiss();
		}	
	}
	
	private void startAsyncQuery() {
		if (isFinishing()) {
			Log.w(TAG, "AsyncQuery discarded - Activity is finishing...");
		} else {
			// initLoader reuses an existing loader with this id if there is one, whereas refreshUi
			// forces a new one.
			getLoaderManager().initLoader(LOADING_VIEW, null, new DetailLoaderCallback());
		}
	}
	
	private class DetailLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Example: folder 5 with keyword "abc" gives "folder_rowid=5 AND " plus the filter
			// clause. For a negative folder id the IN list comes from the Timescape or normal
			// all-box helper. If that list is null and there is no keyword, the selection stays
			// null and every message is loaded.
			String selection = null;
			if (mCurrentFolderRid >= 0) {
				selection = "folder_rowid" + "=" + mCurrentFolderRid;
				if (!TextUtils.isEmpty(mSearchingKeyword)) {
					selection = selection + " AND " + UiUtils.getMailsFilterSelection(mSearchingKeyword);
				}
			} else {
				// Only set on the all-folders path. For a single folder, mFolderType keeps
				// whatever value it last had.
				mFolderType = 2;
				final String   allBoxSelectionStr = getAllBoxSelectionStr(mHasTimescapeFolder);
				if (allBoxSelectionStr != null) {
					selection = "folder_rowid" + " IN  (" + allBoxSelectionStr + ")";
					if (!TextUtils.isEmpty(mSearchingKeyword)) {
						selection = selection + " AND " + UiUtils.getMailsFilterSelection(mSearchingKeyword);
					}
				} else if (!TextUtils.isEmpty(mSearchingKeyword)) {
					selection = UiUtils.getMailsFilterSelection(mSearchingKeyword);
				}
			}
			return new CursorLoader(MailDetailViewActivity.this, EasEmail.Messages.CONTENT_URI, 
					EmailModel.sProjection, selection, null, "date_received DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// On an empty result the dialog stays up and mCurrentPosition is not updated.
			if (data.getCount() == 0) {
				mDetailAdapter.swapCursor(null);
			} else {
				// Linear scan comparing column 0 of sProjection with mRowId. Example: ids 9, 7, 4
				// with mRowId 7 give position 1. A missing id leaves position -1.
				int position = -1;
				if (data.moveToNext()) {
					for(int i = 0;;) {
						if (data.getLong(0) == mRowId) {
							position = i;
							break;
						}
						++i;
						if (!data.moveToNext()) {
							break;
						}
					}
				} 
				mDetailAdapter.swapCursor(data);
				// A reload that keeps the same message at the same index does not reload its body,
				// for example after a read-state change.
				if (mCurrentPosition != position) {
					mDetailView.loadBody(position);
				}	
				flowTitleBar();
				hideLoadingMessage();
				mCurrentPosition = position;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			mDetailAdapter.swapCursor(null);
		}
	}
	
    /**
     * Exposes the activity's folder type and protocol check to MailDetailView.
     */
    private class DetailView extends MailDetailView {
    	public  DetailView(MailDetailViewActivity context) {
			super(context, true);
		}

    	@Override
		public int getFolderType() {
			return mFolderType;
		}
    	@Override
		public boolean isSupportedVersEAS_12() {
    		return mIsSupportedEAS12;
    	}
	}
    
    /**
     * List-screen mode switches do nothing here. Refresh, title and fetch-button calls are
     * forwarded to the activity or the view.
     */
    private class MenuOnItemAction implements EmailMenuUi.OnItemAction {

		@Override
		public void goEditMode() {}

		@Override
		public void goDeleteMode() {}

		@Override
		public void goMoveMode() {}

		@Override
		public boolean refreshUi() {
			return MailDetailViewActivity.this.refreshUi();
		}

		@Override
		public void lightRefreshUi() {
			MailDetailViewActivity.this.lightRefreshUi();
		}

		@Override
		public boolean updateTitle() {
			return MailDetailViewActivity.this.updateTitle(MailDetailViewActivity.this);
		}

		@Override
		public void flowTitle() {
			MailDetailViewActivity.this.flowTitleBar();
		}

		@Override
		public void goSearchMode() {}

		@Override
		public void goListMode() {}

		@Override
		public void refreshByItemChange(Intent intent) {}

		@Override
		public void refreshFetchButton(long itemRowId) {
			mDetailView.refreshFetchButton(itemRowId);
		}
		
		@Override
		public void runOutAt(int reason) {
			// Reason 0 first stores -100 as the saved current folder, so the next list screen
			// opens on all folders. Any reason then finishes.
			if (reason == 0) {
				android.content.SharedPreferences.Editor editor = mPrefs.edit();
				editor.putLong("preference_current_folder", -100L);
				editor.commit();
			}
			MailDetailViewActivity.this.finish();
		}
    }
	
	/**
	 * Answers the menu UI's questions about the message currently shown in the gallery.
	 */
	private class MenuOnItemModel implements EmailMenuUi.OnItemModel {

		/**
		 * Any exception, such as a bad position or missing adapter, is swallowed and yields null.
		 */
		private Cursor getItemCursor(int position) {
			Cursor c = null;
			try {
				final AdapterView<?> adapterView = mDetailView.mGallery;
				@SuppressWarnings("unchecked")
				final CursorAdapter ca = (CursorAdapter) adapterView.getAdapter();
				c = (Cursor) ca.getItem(position);
			} catch (Exception e) {}
			return c;
		}

		/**
		 * Long.MIN_VALUE stands for "no item" when the cursor is null or not on a row.
		 */
		private long getItemId(int position) {
			Cursor c = getItemCursor(position);
			return (c == null || c.isBeforeFirst()) 
			? Long.MIN_VALUE 
			: c.getLong(c.getColumnIndex("_id")); 
		}
		
		private long getCurrentItemId() {
			return getItemId(mDetailView.getPosition());
		}
		
		@Override
		public long getSelecteItemId() {
			return getCurrentItemId();
		}

		@Override
		public boolean isEmptyListView() {
			// Empty means the gallery has no items, for example after an empty load swapped in a
			// null cursor.
			return (mDetailView.mGallery.getCount() <= 0);
		}

		@Override
		public Cursor getSelectedCursor() {
			return getItemCursor(mDetailView.getPosition());
		}

		@Override
		public int getFolderType() {
			return mFolderType;
		}

		@Override
		public boolean isAskDelete() {
			return mPrefs.getBoolean("ask_delete", true);
		}

		@Override
		public long getCurrentFolderRid() {
			return mCurrentFolderRid;
		}

		@Override
		public void setToNormalScreenMode() {
			mDetailView.onFullScreenControlClicked(false);
            mDetailView.mBodyView.mIsFullScreenMode = false;
		}

		@Override
		public boolean isSearching() {
			return mHasSearching;
		}


		@Override
		public List<Long> getCheckedItemId() {
			return null;
		}
		
		@Override
		public boolean isFetchProcess() {
			return mDetailView.isFetchProcess();
		}
		
		@Override
		public int getMessageType() {
			// Returns 0 when there is no current row, matching getItemId's no-item rule.
			Cursor c = getItemCursor(mDetailView.getPosition());
			return (c == null || c.isBeforeFirst()) 
				? 0 
				: c.getInt(c.getColumnIndex("message_type")); 
		}

		@Override
		public boolean isDontSyncOnServer() {
			// Same preference that messageTempMarkRead uses to pick a request variant. Defaults to
			// false.
			return (mPrefs != null) 
			? mPrefs.getBoolean("read_sync_on_server", false)
			: false;
		}
	}
	
	public void flowTitleBar() {
		if (mDetailView != null) {
			mDetailView.flowTitleBar(500);
		}
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		// Re-flows the title bar after rotation, as flowTitleBar does, but with 200 instead of
		// 500.
		if (mDetailView != null) {
			mDetailView.flowTitleBar(200);
		}
	}
	
	@Override
	public void onForceChangeListMode(boolean bNoRefreshAndMove) {
		// True finishes the screen. False reloads the list and the title in place.
		if (bNoRefreshAndMove) {
			finish();
		} else {
			refreshUi();
			updateTitle(this);
		}
	}
	
	/**
	 * Reads the same five keys written by onSaveInstanceState. The saved values were already
	 * normalised in setupUi, so the -100 and keyword rules still hold.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mRowId = savedInstanceState.getLong("mail_row_id", -1);
			mHasSearching = savedInstanceState.getBoolean("mail_search", false);
			mHasTimescapeFolder = savedInstanceState.getBoolean("mail_all_folder", false);
			mSearchingKeyword = savedInstanceState.getString("mail_search_keyword");
			mCurrentFolderRid = savedInstanceState.getLong("mail_folder_rowid", -1);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in setupUi and onRestoreInstanceState.
		super.onSaveInstanceState(outState);
		outState.putLong("mail_row_id", mRowId);
		outState.putBoolean("mail_search", mHasSearching);
		outState.putBoolean("mail_all_folder", mHasTimescapeFolder);
		outState.putString("mail_search_keyword", mSearchingKeyword);
		outState.putLong("mail_folder_rowid", mCurrentFolderRid);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results reach the menu UI. Cancelled results are dropped.
		if (resultCode == RESULT_OK) {
			mMenuUi.onActivityResult(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}
	
	private void selectSearchMethod() {
		final Intent actionIntent = new Intent();
		actionIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(actionIntent);
	}
	
	private String getAllBoxSelectionStr(boolean hasAllFolder) {
		// Chooses the Timescape all-mail selection or the normal all-box selection for the IN list
		// in onCreateLoader.
		return (hasAllFolder) ? EmailModel.getTimescapeAllMailSelectionStr(this) : EmailModel.getAllBoxSelectionStr(this);
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first Back press counts, and only while a body is displayed. In full-screen
		// mode it returns to normal view instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 
				&& mDetailView.isCurrentBodyDisplayed()) {
			if (! mDetailView.isFullScreenMode()) {
				// The database update runs on the background looper, and finish is posted back to
				// the UI thread once it completes. Returning true stops default Back handling from
				// finishing early.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						final ContentResolver cr = getContentResolver();
						changeTempSeenToSeen(cr);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MailDetailViewActivity.this.finish();
							}
						});
					}
				});
			} else {
				mDetailView.returnNormalScreen();
			}
		} else {
			// Invalidating forces onPrepareOptionsMenu to rebuild the menu from the current
			// message state.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				invalidateOptionsMenu();
			}
			result = super.onKeyDown(keyCode, event);	
		}
		return result;
	}
	/**
	 * Updates every message whose read value is 2, not just the current one, setting it to 1
	 * through the server URI. Called from the background thread in onKeyDown.
	 */
	public void changeTempSeenToSeen(ContentResolver cr) {
		final ContentValues value = new ContentValues();
		value.put("read", 1);
		cr.update(EasEmail.Messages.CONTENT_SERVER_URI, value, "read=2", null);
	}
	
	@Override
	public void messageTempMarkRead(long messageId, boolean isRead) {
		// The preference picks a request variant that does not sync the read change to the server.
		// The follow-up reload, title flow and title update then show the new state.
		if (mPrefs.getBoolean("read_sync_on_server", false)) {
			EmailModel.requestTempReadItemsDontSyncOnServer(this, messageId, isRead);
		} else {
			EmailModel.requestTempReadItems(this, messageId, isRead);
		}
		refreshUi();
		flowTitleBar();
		updateTitle(this);
	}
}
