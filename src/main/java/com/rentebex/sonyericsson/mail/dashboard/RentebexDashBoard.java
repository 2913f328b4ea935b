/*
 * Runs a dashboard that shows mail, calendar and tasks lists in a three-page flipper, reports sync
 * progress in the title-bar spinner, and lets a toggle button switch between a saved sync profile
 * and manual sync. onCreate checks that an account exists, and if none does it starts the setup
 * activity and finishes. onResume registers a broadcast receiver and the list views' observers,
 * and onPause undoes both. The three list views share one AsyncQueryHandler, and the query token
 * decides which view receives the returned cursor. Profile changes run in an AsyncTask that writes
 * the account rows and shared preferences, then restarts the sync engine service, while a static
 * flag lets code-driven toggle changes skip the checked-change listener's actions.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.dashboard.listview.CalendarListView;
import com.rentebex.sonyericsson.mail.dashboard.listview.MailListView;
import com.rentebex.sonyericsson.mail.dashboard.listview.TasksListView;
import com.rentebex.sonyericsson.mail.engine.SyncEngineService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.util.Calendar;

/**
 * Of the lifecycle overrides, onCreate, onResume and onConfigurationChanged call super first,
 * while onDestroy and onPause call it last.
 */
public class RentebexDashBoard extends LockActivity {
	private static final String TAG = RentebexDashBoard.class.getSimpleName();

	// 1: programatically show loading dialoge
	private static final boolean FEATURE_LOADING_DLG = false;
	
	/**
	 * Targets for launchApp, each mapped to one intent action there. GO_SYNC is reached from the
	 * settings menu item, not from a button.
	 */
	private static final int GO_MAIL = 0;
	private static final int GO_CALENDAR = 1;
	private static final int GO_TASKS = 2;
	private static final int GO_CONTACTS = 3;
	private static final int GO_SYNC = 4;
	private static final int GO_NOTE = 5;
	/**
	 * Menu item ids; onPrepareOptionsMenu adds only MENU_ITEM_SETTINGS.
	 */
	private static final int MENU_ITEM_SETTINGS = 1;
	private static final int MENU_ITEM_PAYPAL = 2;

	/**
	 * Keys in the activity-named preferences file: PREF_PROFILES holds the saved profile id (-1
	 * when absent) and PREF_PROFILES_BTN holds the toggle's stored state (true when absent).
	 */
	public static final String PREF_PROFILES = "PROFILES_VALUE";
	public static final String PREF_PROFILES_BTN = "PROFILES_BTN_VALUE";
	/**
	 * Raised just before a code-driven setChecked so the checked-change listener absorbs that
	 * change instead of starting a profile change or showing the confirm dialog; the listener
	 * lowers it again. It is static, so every instance of the activity shares it.
	 */
	private static boolean mIsBtnNotChanged = false;

	// View modes: 0 = mail, 1 = calendar, 2 = tasks, -1 = unknown
	private final View.OnClickListener mTab = new View.OnClickListener() {
		// Matches the clicked tab layout by identity; a view matching none gives -1, which
		// switchView only logs as unknown.
		public void onClick(View v) {
			int index = -1;
			if (v.equals(mLayoutTabMail))
				index = 0;
			else if (v.equals(mLayoutTabCalendar))
				index = 1;
			else if (v.equals(mLayoutTabTasks))
				index = 2;
			switchView(index);
		}
	};

	/**
	 * Set to mail (0) by onCreate and re-applied through switchView in onResume and
	 * onConfigurationChanged; SyncProgressTask reads it to pick which folder to check.
	 */
	private int mViewMode = -1;
	
	/**
	 * Rebuilt by initTabUI, so after a configuration change these fields refer to the new
	 * instances.
	 */
	private MailListView mMailListView;
	private CalendarListView mCalendarListView;
	private TasksListView mTasksListView;
	private ViewFlipper mViewFlipper;
	/**
	 * Highlight images for the tabs; switchView makes exactly one of this trio visible.
	 */
	private ImageView mTabMail;
	private ImageView mTabCalendar;
	private ImageView mTabTasks;

	/**
	 * Shows the day of the month written by setCurrentDay.
	 */
	private TextView mDayText;

	private RelativeLayout mLayoutTabMail;
	private RelativeLayout mLayoutTabCalendar;
	private RelativeLayout mLayoutTabTasks;
	
	/**
	 * Second set of per-tab indicators, toggled in step with the trio above.
	 */
	private ImageView mTabMailSelectedIC;
	private ImageView mTabCalendarSelectedIC;
	private ImageView mTabTasksSelectedIC;

	/**
	 * Looper of the background HandlerThread from initThread; quitting it in onDestroy ends that
	 * thread.
	 */
	private Looper mLooper;
	/**
	 * Posts onto the background looper; it is null before initThread and after onDestroy, and
	 * SyncProfileBtnInit does nothing while it is null.
	 */
	private UiHandler mUiHandler;
	private ContentResolver mContentResolver;
	/**
	 * Shared by all three list views; onQueryComplete uses the token to route each cursor.
	 */
	private QueryHandler mQueryHandler;

	/**
	 * Bound by setLaunchBtn from the current layout; mBtnSetting is the sync profile toggle.
	 */
	public ImageView mBtnMail;
	public ImageView mBtnContacts;
	public ImageView mBtnCalendar;
	public ImageView mBtnTasks;
	public ToggleButton mBtnSetting;
	public ImageView mBtnNotes;
	/**
	 * At most one task of each kind is kept: the start methods cancel the previous one first, and
	 * onPause cancels both.
	 */
	private SyncProgressTask mSyncProgressTask = null;
	private ProfileChangeTask mProfileChangeTask = null;
	/**
	 * Kept so it can be dismissed before a new alert is shown and in onDestroy.
	 */
	private AlertDialog mAlertDlg;
	
	// =========================================================================
	// Internal methods
	// =========================================================================
	public void cancelSyncProgressTask() {
		// cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips
		// onPostExecute, so an older check never sets the spinner after a newer one starts.
		if(mSyncProgressTask != null &&
			mSyncProgressTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSyncProgressTask.cancel(true);
			mSyncProgressTask = null;
		}
		mSyncProgressTask = null;
	}
	
	public void cancelProfileChange() {
		// doInBackground has no cancellation checks, so a task that is already running may still
		// finish its preference and account writes.
		if(mProfileChangeTask != null &&
			mProfileChangeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mProfileChangeTask.cancel(true);
			mProfileChangeTask = null;
		}
		mProfileChangeTask = null;
	}
	
	/**
	 * bManual true switches to manual sync and false restores the saved profile; see
	 * ProfileChangeTask.
	 */
	private void startProfileChange(boolean bManual) {
		cancelProfileChange();
		mProfileChangeTask = new ProfileChangeTask();
		mProfileChangeTask.execute(bManual);
	}
	// =========================================================================
	// Intent receivers
	// =========================================================================
	private void renewCursor() {
		// Only the calendar list depends on the date, so time, date and time-zone broadcasts
		// re-query only in calendar mode; the day label is also refreshed only then.
		if (mViewMode == 1) {
			mCalendarListView.setDate();
			setCurrentDay();
			mMailListView.hideEmptyView();
			mTasksListView.hideEmptyView();
			mCalendarListView.startQueryRentebexCursor();
		}
	}
	
	
	/**
	 * Replaces any running check, so only the newest result drives the spinner.
	 */
	private void refreshSyncProgress() {
		cancelSyncProgressTask();
		mSyncProgressTask = new SyncProgressTask();
		mSyncProgressTask.execute();
	}

	/**
	 * Registered in onResume and unregistered in onPause, so these broadcasts are handled only
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_CHANGED)
					|| action.equals(Intent.ACTION_DATE_CHANGED)
					|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				renewCursor();
			}else if(action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED")|| 
			   action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED")|| 
			   action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE")) {
				refreshSyncProgress();
			}
		}
	};
 
	// =========================================================================
	// Activity methods
	// =========================================================================
	private void registerSubObserver(){
		// Called from onResume and after onConfigurationChanged rebuilds the views; each call is
		// paired with unregisterSubOberver.
		mMailListView.registerSubObserver();
		mCalendarListView.registerSubObserver();
		mTasksListView.registerSubObserver();
	}
	
	private void unregisterSubOberver(){
		// The null checks let this run before initTabUI has created the views.
		if (mMailListView != null)
		    mMailListView.unregisterSubObserver();
	    
		if (mCalendarListView != null)
		    mCalendarListView.unregisterSubObserver();
	    
		if (mTasksListView != null)
			mTasksListView.unregisterSubObserver();
	}
	
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature must come before setContentView; switchView, SyncProgressTask and
		// onQueryComplete all drive this spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dashboard2);

		// Runs before initTabUI, which passes mQueryHandler to each list view.
		initCursor();

        // just verify the EAS account's existence, if not then launch the wizard.
        final boolean easAccountsExist = EasSettings.Accounts.exists(getContentResolver());
        // With no account, the setup activity is started and the dashboard finishes without
        // creating its thread, views or view mode.
        if (!easAccountsExist) {
        	EasUtils.startSyncActivity(this);
        	finish();
        } else {
		    initThread();
			initTabUI();
			setListeners();
			setLaunchBtn();
			// Starts in mail mode; onResume then calls switchView(0), which runs the first query.
			mViewMode = 0;

			SyncEngineService.startServiceIfNeed(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// mLooper is null when onCreate finished before initThread.
		if (mLooper != null)
			mLooper.quit();
		mUiHandler = null;
		dismissAlertDlg();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // Time and date actions re-query the calendar, and sync actions re-check the spinner.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_TIME_CHANGED);
	    filter.addAction(Intent.ACTION_DATE_CHANGED);
	    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	    // sync state changes refresh the progress indicator
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
	    registerReceiver(mIntentReceiver, filter);
	    // just verify the EAS account's existence, if not then launch the wizard.
        final boolean easAccountsExist = EasSettings.Accounts.exists(getContentResolver());
        // Checked again on every resume, so an account removed while the dashboard was in the
        // background sends the user to setup.
        if (!easAccountsExist) {
        	EasUtils.startSyncActivity(this);
        	finish();
        }else{
	    // Observers are registered before switchView starts the query for the current mode.
	    registerSubObserver();
	    switchView(mViewMode);
		SyncProfileBtnInit();
		setCurrentDay();
		refreshSyncProgress();
		// Checked on each resume; when memory is short, the alert's cancel listener closes the
		// dashboard.
		boolean bEnoughInternalMemory = Utils.isEnoughInternalMemory();
		if(!bEnoughInternalMemory) {
			showEnoughInternalMemoryAlertDlg();
		}
        }
	}
	
	private void dismissAlertDlg() {
		// The reference is cleared only when the dialog was showing; a dialog that is already
		// closed keeps its reference until the next show replaces it.
		if(mAlertDlg != null && mAlertDlg.isShowing()) {
			mAlertDlg.dismiss();
			mAlertDlg = null;
		}
	}
	
	private void showEnoughInternalMemoryAlertDlg() {
		// Dismissing the earlier alert first keeps repeated resumes from stacking alerts.
		dismissAlertDlg();
		// Any RuntimeException while building or showing the alert is printed, and the dashboard
		// stays open.
		try {
	    	mAlertDlg = new AlertDialog.Builder(this)
			.setTitle(android.R.string.dialog_alert_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.out_of_memory_error)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling lets the cancel listener close the dashboard.
							dialog.cancel();
						}
					}).create();
	    	mAlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Any cancel closes the dashboard.
					RentebexDashBoard.this.finish();
				}
			});
	    	mAlertDlg.show();
		} catch (RuntimeException  e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
	    // Undoes onResume (receiver, then observers), then cancels both tasks so neither reports
	    // back to a paused screen.
	    unregisterReceiver(mIntentReceiver);
	    unregisterSubOberver();
		cancelProfileChange();
		cancelSyncProgressTask();
	    super.onPause();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the whole layout for the new configuration: the old observers come off first,
        // initTabUI makes new list views, they get their observers, and the mode is re-applied so
        // switchView re-queries the current list.
        super.onConfigurationChanged(newConfig);
        unregisterSubOberver();
        setContentView(R.layout.dashboard2);
        initTabUI();
        registerSubObserver();
        setListeners();
        setLaunchBtn();
        switchView(mViewMode);
        // Uses SyncBtnNotChange rather than SyncProfileBtnInit, so the new toggle is only turned
        // off when the stored state is off, without reading the account's profile.
        SyncBtnNotChange();
        setCurrentDay();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // onPrepareOptionsMenu runs before each display, so the group is cleared first to keep a
	    // single settings item.
	    menu.removeGroup(0);
		menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.settings)
		        .setIcon(R.drawable.ic_menu_settings);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, including ids not handled here.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case MENU_ITEM_SETTINGS:
			launchApp(GO_SYNC);
			break;
		}
		return true;
	}

	// =========================================================================
	// UI: Thread
	// =========================================================================
	void initThread() {
		// A looper thread at background priority for UiHandler; runnables posted to it run off the
		// main thread.
		HandlerThread thread = new HandlerThread(TAG,
		        android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLooper = thread.getLooper();
		mUiHandler = new UiHandler(this, mLooper);
	}

	// =========================================================================
	// UI: DB & listener implementation
	// =========================================================================
	void initCursor() {
		mContentResolver = this.getContentResolver();
		mQueryHandler = new QueryHandler(mContentResolver);
	}

	/**
	 * Checks in the background whether the folder for the current view mode is synchronizing, then
	 * sets the title-bar spinner from the result on the main thread.
	 */
	private class SyncProgressTask 	extends AsyncTask<Void, Void, Boolean>  {
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean bSyncing = false;
			// Each mode passes its own folder-type argument; with mode -1 no folder is checked and
			// the result is false.
			if(RentebexDashBoard.this.mViewMode == 2){
				bSyncing = EasUtils.isFolderSynchronizing(getContentResolver(), 5);
			} else if(RentebexDashBoard.this.mViewMode == 0){
				bSyncing = EasUtils.isFolderSynchronizing(getContentResolver(), 2);
			} else if(RentebexDashBoard.this.mViewMode == 1) {
				bSyncing = EasUtils.isFolderSynchronizing(getContentResolver(), 4);
			}
			return bSyncing;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skipped while finishing, so no window call reaches a closing activity.
			if (!RentebexDashBoard.this.isFinishing()) {
				// A false result hides the spinner even if switchView showed it for a query that
				// is still running.
				if(result) {
					setProgressBarIndeterminateVisibility(true);
				}else{
					setProgressBarIndeterminateVisibility(false);
				}
			}
		}
	}
		
    /*
	 * Loading progress Dialog
	 */
	private void showLoadingDlg() { 
		// Note: removeCallbacks is neede because the time when actually
		// showing dialog is not synchronized.
		mUiHandler.post(new Runnable() {
			public void run() {
				mUiHandler.removeCallbacks(this);
				mUiHandler.showLoadingDlg();
			}
		});
	}

	/**
	 * Both loading-dialog methods post to mUiHandler, so the UiHandler call runs on the background
	 * looper thread.
	 */
	private void hideLoadingDlg() {
		mUiHandler.post(new Runnable() {
			public void run() {
				mUiHandler.hideLoadingDlg();
			}
		});		
	}

	// =========================================================================
	// UI: Other Implementation
	// =========================================================================
    private void setCurrentDay()
    {
        // Calendar.getInstance uses the default time zone, so the label follows the time-zone
        // broadcasts; on day 7 of the month it reads "7".
        int curDay = Calendar.getInstance().get(Calendar.DATE);
        String strCurDay = Integer.toString(curDay);
    	mDayText.setText(strCurDay);
    }
	/**
	 * Binds the tab views in the current layout and builds three new list views, each wrapped in
	 * its own centred vertical LinearLayout. It runs again after setContentView on a configuration
	 * change, so it must not depend on earlier instances.
	 */
	void initTabUI() {
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.View_Lists);

		mTabMail = (ImageView) this.findViewById(R.id.tab_ic_mail_selected);
		mTabCalendar = (ImageView) this
		        .findViewById(R.id.tab_ic_calendar_selected);
		mTabTasks = (ImageView) this.findViewById(R.id.tab_ic_tasks_selected);
		mDayText = (TextView) this.findViewById(R.id.current_day);
		mTabMailSelectedIC = (ImageView) this.findViewById(R.id.ic_mail_selected);
		mTabCalendarSelectedIC = (ImageView) this.findViewById(R.id.ic_calendar_selected);
		mTabTasksSelectedIC = (ImageView) this.findViewById(R.id.ic_tasks_selected);
		
		mLayoutTabMail = (RelativeLayout) this.findViewById(R.id.List_Tab_Mail);
		mLayoutTabCalendar = (RelativeLayout) this
		        .findViewById(R.id.List_Tab_Calendar);
		mLayoutTabTasks = (RelativeLayout) this.findViewById(R.id.List_Tab_Tasks);

		// All three list views share mQueryHandler; onQueryComplete routes each cursor by token.
		mMailListView = new MailListView(this, mQueryHandler);
		mCalendarListView = new CalendarListView(this, mQueryHandler);
		mTasksListView = new TasksListView(this, mQueryHandler);

		
		LinearLayout MailLayout = CreateLinearLayout();
		LinearLayout CalendarLayout = CreateLinearLayout();
		LinearLayout TasksLayout = CreateLinearLayout();
		MailLayout.addView(mMailListView, new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT));
		CalendarLayout.addView(mCalendarListView, new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT));
		TasksLayout.addView(mTasksListView, new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT));

		// The child index equals the view mode, which switchView relies on in setDisplayedChild.
		mViewFlipper.addView(MailLayout, 0,
		        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		                ViewGroup.LayoutParams.FILL_PARENT));
		mViewFlipper.addView(CalendarLayout, 1,
		        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		                ViewGroup.LayoutParams.FILL_PARENT));
		mViewFlipper.addView(TasksLayout, 2,
		        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		                ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * For 0, 1 or 2, shows that flipper page, highlights its tab, hides the other lists' empty
	 * views, starts the chosen list's query and marks only that list as shown. After the spinner
	 * is turned on, any other index only logs and leaves the mode and page unchanged.
	 */
	private void switchView(int index) {
        // The spinner is turned on here and turned off by updateRentebexList when the query returns.
        setProgressBarIndeterminateVisibility(true);
		switch (index) {
		case 0:
			mViewFlipper.setDisplayedChild(0);
			mViewMode = index;
			
			mTabMail.setVisibility(View.VISIBLE);
			mTabCalendar.setVisibility(View.GONE);
			mTabTasks.setVisibility(View.GONE);
			mTabMailSelectedIC.setVisibility(View.VISIBLE);
			mTabCalendarSelectedIC.setVisibility(View.GONE);
			mTabTasksSelectedIC.setVisibility(View.GONE);
			
			mCalendarListView.hideEmptyView();
			mTasksListView.hideEmptyView();
			mMailListView.startQueryRentebexCursor();
			mTasksListView.setIsViewShow(false);
			mCalendarListView.setIsViewShow(false);
			mMailListView.setIsViewShow(true);
			break;
		case 1:
			mViewFlipper.setDisplayedChild(1);
			mViewMode = index;
			
			mTabMail.setVisibility(View.GONE);
			mTabCalendar.setVisibility(View.VISIBLE);
			mTabTasks.setVisibility(View.GONE);
			mTabMailSelectedIC.setVisibility(View.GONE);
			mTabCalendarSelectedIC.setVisibility(View.VISIBLE);
			mTabTasksSelectedIC.setVisibility(View.GONE);

			// The calendar re-reads the date before querying, so a day change since it was last
			// shown is picked up.
			mCalendarListView.setDate();
			mMailListView.hideEmptyView();
			mTasksListView.hideEmptyView();
		    mCalendarListView.startQueryRentebexCursor();
		    mTasksListView.setIsViewShow(false);
		    mCalendarListView.setIsViewShow(true);
		    mMailListView.setIsViewShow(false);
			break;
		case 2:
			mViewFlipper.setDisplayedChild(2);
			mViewMode = index;
			
			mTabMail.setVisibility(View.GONE);
			mTabCalendar.setVisibility(View.GONE);
			mTabTasks.setVisibility(View.VISIBLE);
			mTabMailSelectedIC.setVisibility(View.GONE);
			mTabCalendarSelectedIC.setVisibility(View.GONE);
			mTabTasksSelectedIC.setVisibility(View.VISIBLE);
			
			mCalendarListView.hideEmptyView();
			mMailListView.hideEmptyView();
			mTasksListView.startQueryRentebexCursor();
			mTasksListView.setIsViewShow(true);
			mCalendarListView.setIsViewShow(false);
			mMailListView.setIsViewShow(false);
			break;
		default:
			Log.e(TAG, "switchView - TYPE_UNKNOWN");
			break;
		}
	}

	private void setListeners() {
		// All three tabs share mTab, which tells them apart by identity.
		mLayoutTabMail.setOnClickListener(mTab);
		mLayoutTabCalendar.setOnClickListener(mTab);
		mLayoutTabTasks.setOnClickListener(mTab);
	}
	
	/**
	 * Each list gets its own container, so every flipper page centres its list vertically.
	 */
	private LinearLayout CreateLinearLayout() {
		LinearLayout ll = new LinearLayout(this);

		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(android.widget.LinearLayout.VERTICAL);
		return ll;
	}

	// =========================================================================
	// inner class
	// =========================================================================
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// While finishing, no list view takes the cursor, so it is closed here.
			if (!RentebexDashBoard.this.isFinishing()) {
				updateRentebexList(cursor, token);
			}else{
				if (cursor != null){
					cursor.close();
				}
			}
		}

		/**
		 * rentebex_id is the query token: 0, 1 and 2 go to mail, calendar and tasks. The spinner
		 * is turned off for any token.
		 */
		void updateRentebexList(Cursor cursor, int rentebex_id) {
			setProgressBarIndeterminateVisibility(false);
			if (rentebex_id == 0)
				mMailListView.refreshCursor(cursor );
			else if (rentebex_id == 1)
				mCalendarListView.refreshCursor(cursor );
			else if (rentebex_id == 2)
				mTasksListView.refreshCursor(cursor );
    	}
	}
	
	/**
	 * When the stored toggle state is off, turns the new toggle off with mIsBtnNotChanged raised
	 * so the listener does not treat it as a user choice; otherwise the toggle is left as
	 * inflated.
	 */
	private void SyncBtnNotChange(){
	    SharedPreferences mSharedPreferences = getSharedPreferences(
        RentebexDashBoard.class.getSimpleName(), 0);
	   boolean savedBtn = mSharedPreferences.getBoolean(PREF_PROFILES_BTN, true);
	   if ( savedBtn == false ) {
		   RentebexDashBoard.mIsBtnNotChanged = true;
		   mBtnSetting.setChecked(false);
	   }
	}
	
	/**
	 * Reads and clears a one-shot flag in the default preferences, so each time the flag is set it
	 * yields true exactly once.
	 */
	private boolean isChangedProfilePref() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isProfileChanged = prefs.getBoolean("PREF_IS_CHANGED_PROFILE", false); 
		if(isProfileChanged) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PREF_IS_CHANGED_PROFILE", false);
			editor.commit();
		}
		return isProfileChanged;
	}
	
	// Profile id 1 is the manual sync profile.
	private void SyncProfileBtnInit(){
       // Runs only when onCreate reached initThread.
       if (mUiHandler != null ) {
        final ContentResolver cr = getContentResolver();
        int curProfileId = UiUtils.getSyncProfileId(cr, 1);
        SharedPreferences mSharedPreferences = getSharedPreferences(RentebexDashBoard.class.getSimpleName(), 0);
	    boolean savedBtn = mSharedPreferences.getBoolean(PREF_PROFILES_BTN, true);
        int savedProfileId = mSharedPreferences.getInt(PREF_PROFILES, -1);
        // The stored profile is replaced only when it differs and either the one-shot flag was set
        // or the toggle is on. Short-circuiting means the flag is consumed only when the ids
        // differ. For example, with saved 3, current 1 after manual mode, toggle off and flag
        // clear, 3 is kept for a later restore.
        if(curProfileId != savedProfileId && (isChangedProfilePref() || savedBtn)) {
        	SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt(PREF_PROFILES, curProfileId);
			editor.commit();
        }
        // With the toggle stored off, the button is made to match the account: profile 1 keeps it
        // off, and any other profile stores on and turns it on. mIsBtnNotChanged is raised before
        // each setChecked so the listener ignores that change.
        if ( savedBtn == false ){
        	if(curProfileId == 1) {
        		if ( mBtnSetting.isChecked() != false ) {
        			RentebexDashBoard.mIsBtnNotChanged = true;
        			mBtnSetting.setChecked(false);
        		}
        	} else if(curProfileId != 1) {
        		if ( mBtnSetting.isChecked() != true) {
        			SharedPreferences.Editor editor = mSharedPreferences.edit();
    			    editor.putBoolean(PREF_PROFILES_BTN, true);
    			    editor.commit();
        			RentebexDashBoard.mIsBtnNotChanged = true;
        			mBtnSetting.setChecked(true);
        		}
        	}
        }
       }
	}
	
	/**
	 * Runs on the ProfileChangeTask worker: it posts the toast to the main thread, writes the
	 * saved id to every account row, stores the toggle as on and restarts the sync engine. It does
	 * nothing when no profile was saved (-1).
	 */
	private void restoreSyncProfile() {
		SharedPreferences mSharedPreferences = getSharedPreferences(RentebexDashBoard.class.getSimpleName(), 0);
		final int savedProfileId = mSharedPreferences.getInt(PREF_PROFILES, -1);
		if (savedProfileId != -1){
		runOnUiThread(new Runnable() {
			public void run() {
				changeDescription(savedProfileId);
			}
		});
		ContentValues values = new ContentValues();
		values.put("sync_profile_id", savedProfileId);
    	SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(PREF_PROFILES_BTN, true);
		
		editor.commit();
		if (values != null) {
            ContentResolver cr = getContentResolver();
            // A null selection updates every row of the accounts table.
            cr.update(EasSettings.Accounts.CONTENT_URI, values, null, null);
            Intent service = new Intent("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
            startService(service);
		}
	}
	}
	
	/**
	 * Saves the current profile id before overwriting the accounts with 1, so restoreSyncProfile
	 * can put it back, and stores the toggle as off. For example, with the account on profile 3,
	 * PREF_PROFILES becomes 3, the accounts become 1 and the toggle is stored off.
	 */
	private void setSyncProfileManualMode() {
		runOnUiThread(new Runnable() {
			public void run() {
				changeDescription(1);
			}
		});
		ContentResolver cr = getContentResolver();
		int profileId = UiUtils.getSyncProfileId(cr, 1);
		SharedPreferences mSharedPreferences = getSharedPreferences(RentebexDashBoard.class.getSimpleName(), 0);
    	SharedPreferences.Editor editor = mSharedPreferences.edit();
    	editor.putInt(PREF_PROFILES, profileId);
		editor.putBoolean(PREF_PROFILES_BTN, false);
		editor.commit();
		ContentValues values = new ContentValues();
		values.put("sync_profile_id", 1);
		if (values != null) {
		cr.update(EasSettings.Accounts.CONTENT_URI, values, null, null);
		Intent service = new Intent("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
		startService(service);
		}
	}

	/**
	 * Moves the profile writes off the main thread; onPostExecute only returns, early or not.
	 */
	private class ProfileChangeTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... args) {
			// args[0] is unboxed here; the only caller, startProfileChange, passes a primitive
			// that is boxed, so it is never null.
			if(args[0] == true) {
				RentebexDashBoard.this.setSyncProfileManualMode();
			} else {
				RentebexDashBoard.this.restoreSyncProfile();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (RentebexDashBoard.this.isFinishing() || !result) {
				return ;
			}
		}
	}
	
	// Profile ids: 1 = manual, 2 = push, 3 = polling, 4 = custom
	private void changeDescription(int profile_index) {
		// An unknown id leaves descriptionInfo null, so no toast is shown.
		String descriptionInfo = null;
	    switch (profile_index){
		case 1 :
	        descriptionInfo = getString(R.string.manual_description);
		break;
		case 2 :
			descriptionInfo = getString(R.string.direct_push_description); 
		break;
		case 3 :
			descriptionInfo =  getString(R.string.polling_description);
		break;
		case 4 :
			descriptionInfo = getString(R.string.sync_time_title_custom);
		break;
		default:
		break;
	    }
		if (descriptionInfo != null) {
			// Callers reach this through runOnUiThread because they run on the task's worker
			// thread.
			Toast.makeText(RentebexDashBoard.this, descriptionInfo, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Binds the launcher buttons and the toggle listener in the current layout; it runs again
	 * after each setContentView.
	 */
	public void setLaunchBtn() {
		// The fields are typed ImageView, but these casts require the layout to hold ImageButtons.
		mBtnMail = (ImageButton) this.findViewById(R.id.btn_mail);
		mBtnContacts = (ImageButton) this.findViewById(R.id.btn_contacts);
		mBtnCalendar = (ImageButton) this.findViewById(R.id.btn_calendar);
		mBtnTasks = (ImageButton) this.findViewById(R.id.btn_tasks);
		mBtnSetting = (ToggleButton) this.findViewById(R.id.btn_settings);
		mBtnNotes = (ImageButton) this.findViewById(R.id.btn_notes);
		mBtnMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchApp(GO_MAIL);
			}
		});
		mBtnCalendar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchApp(GO_CALENDAR);
			}
		});
		mBtnContacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchApp(GO_CONTACTS);
			}
		});
		mBtnTasks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchApp(GO_TASKS);
			}
		});
		mBtnNotes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchApp(GO_NOTE);
			}
		});
		// The listener is cached in the toggle's tag and reused if present; a freshly inflated
		// toggle has no tag, so a new listener is built.
		CompoundButton.OnCheckedChangeListener l = (CompoundButton.OnCheckedChangeListener) mBtnSetting.getTag();
		if ( l == null ) {
		l = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When the user checks the toggle, the saved profile is restored; when the user
				// unchecks it, a confirmation appears before manual mode. A code-driven change
				// with mIsBtnNotChanged raised only swaps the background and lowers the flag.
				if (isChecked) {
					buttonView.setBackgroundResource(R.drawable.dashboard_on_button);
					if (RentebexDashBoard.mIsBtnNotChanged) {
						RentebexDashBoard.mIsBtnNotChanged = false;
					} else {
						startProfileChange(false);
					}
				} else { 
					buttonView.setBackgroundResource(R.drawable.dashboard_off_button);
					if (RentebexDashBoard.mIsBtnNotChanged) {
						RentebexDashBoard.mIsBtnNotChanged = false;
					} else {
						new AlertDialog.Builder(RentebexDashBoard.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.dashboard_profile_off_title))
						.setMessage(getString(R.string.dashboard_profile_off_message))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startProfileChange(true);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel re-checks the toggle with the flag raised, so no restore
								// runs and the account keeps its profile.
								RentebexDashBoard.mIsBtnNotChanged = true;
								mBtnSetting.setChecked(true);
							}
						})
						.create().show();
					}
				}
			}
		};
		mBtnSetting.setTag(l);
		}
		mBtnSetting.setOnCheckedChangeListener(l);
	}
	
	/**
	 * Call this method to launch another various one of which Activity is contained in the package.
	 * @param GO_TYPE
	 */
	public void launchApp(int GO_TYPE) {
		Intent intent = new Intent();
		// Single-top plus clear-top reuses an existing instance of the target; for calendar,
		// setFlags replaces these flags with new-task plus clear-top rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		switch(GO_TYPE) {
    		case GO_MAIL: 
    			intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_MAINMAIL_UI");
	    		break;
    		case GO_CALENDAR:
    			intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_CALENDAR_UI");
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			break;
    		case GO_TASKS:
    			intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_TASKS_UI");
    			break;
    		case GO_CONTACTS:
    			// Contacts uses the platform's contacts list action, not one of this app's
    			// actions.
    			intent.setAction("com.android.contacts.action.LIST_DEFAULT");
    			break;
    		case GO_SYNC:
    			intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SYNC_UI");
		    	break;
    		case GO_NOTE:
    			intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_NOTES_UI");
    			break;
    		default:
    				break;
    		}
			startActivity(intent);
	}
}
