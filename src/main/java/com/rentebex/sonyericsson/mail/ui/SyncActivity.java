/*
 * Shows the sync screen for the single configured account. For each data kind (email, contacts,
 * calendar, tasks, notes) it shows enable checkboxes or manual sync buttons, progress spinners and
 * failure icons, plus a status line with the current folder or last sync time, and an options menu
 * for syncing, resyncing, logs and updates. Sync state is read in two steps: RefreshSyncHandler
 * runs on a background HandlerThread started in onCreate, queries the content providers and packs
 * booleans into a Bundle, and mUiHandler on the main thread applies that Bundle to the views.
 * Broadcasts from the sync engine trigger those refreshes; the receiver is registered in onResume
 * and unregistered in onPause. Folder kinds are plain ints throughout: 2 email, 3 contacts, 4
 * calendar, 5 tasks, 6 notes, as getFolderName maps them. The update-package flow runs through
 * GetUpdatePackageTask, whose callbacks inflate a slide-in panel and a confirm dialog that starts
 * a DownloadFile.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.dashboard.RentebexDashBoard;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.provision.ProvisionSettingsViewActivity;
import com.rentebex.sonyericsson.mail.engine.provision.WrapProvisionSettings;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.CalendarPreferenceActivity;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;
import com.rentebex.sonyericsson.mail.ui.mail.SettingsActivity;
import com.rentebex.sonyericsson.mail.ui.notes.NotesSettingsActivity;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksSettingActivity;
import com.rentebex.sonyericsson.mail.updater.DownloadFile;
import com.rentebex.sonyericsson.mail.updater.GetUpdatePackageTask;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Extends LockActivity and is itself the click listener for its buttons and the checked-change
 * listener for the five sync checkboxes; the checkbox listener is detached while stored state is
 * loaded back into the boxes.
 */
public class SyncActivity extends LockActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public static final String TAG = SyncActivity.class.getSimpleName();

	/**
	 * Item ids matched in onOptionsItemSelected; MENU_ITEM_HELP has no case there because its menu
	 * item carries its own intent.
	 */
	private static final int MENU_ITEM_SYNC_NOW = 1;
	private static final int MENU_ITEM_REPORT_LOGS = 2;
	private static final int MENU_ITEM_LEGAL_NOTICE = 3;
	private static final int MENU_ITEM_HELP = 4;
	private static final int MENU_ITEM_ABOUT = 5;
	private static final int MENU_ITEM_UPDATE_PACKAGE = 6;
	private static final int MENU_ITEM_LOCK = 7;
    private static final int MENU_ITEM_POLICIES = 8;
    private static final int MENU_ITEM_GET_PAYPAL = 9;
    private static final int MENU_ITEM_RESYNC_DATA = 10;

	/**
	 * Ids that send engine-control actions to the sync service, kill this process or wipe the
	 * default preferences when selected.
	 */
	private static final int MENU_STOP_ENGINE_SVC = 101;
	private static final int MENU_START_ENGINE_SVC = 102;
	private static final int MENU_RESTART_ENGINE_SVC = 103;
	private static final int MENU_RESYNC_ALL_DATA = 104;
	private static final int MENU_BACKUP_DATABASE = 105;
	private static final int MENU_KILL_PROCESS = 106;
	private static final int MENU_REMOVE_PREFERENCE = 107;

	/**
	 * Bundle keys written by setupSyncStatus and read by reloadStatusUi; a failed flag is true
	 * when that kind's sync failed or is suspended.
	 */
	public static final String EMAIL_FAILED      = "email_failed";        // to check the email Account is valid
	public static final String CONTACTS_FAILED   = "contacts_failed";     // to check the contacts Account is valid
	public static final String CALENDAR_FAILED   = "calendar_failed";     // to check the calendar Account is valid
	public static final String TASKS_FAILED      = "tasks_failed";        // to check the tasks Account is valid
	public static final String NOTES_FAILED      = "notes_failed";        // to check the notes Account is valid

	/**
	 * Bundle keys for per-kind in-progress flags, filled by setupSyncProcess and read by
	 * reloadProcessUi to choose which spinner to show.
	 */
	public static final String EMAIL_SYNCHRONIZING    = "email_sync";        // to check the email is synchronizing
	public static final String CONTACTS_SYNCHRONIZING = "contacts_sync";     // to check the contact is synchronizing
	public static final String CALENDAR_SYNCHRONIZING = "calendar_sync";     // to check the calendar is synchronizing
	public static final String TASKS_SYNCHRONIZING = "tasks_sync";        // to check the tasks is synchronizing
	public static final String NOTES_SYNCHRONIZING = "notes_sync";        // to check the notes is synchronizing

	/**
	 * Bundle keys whose values set each checkbox's checked state in reloadStatusUi.
	 */
	public static final String EMAIL_ENABLE      = "email_enable";        // to check the email sync is enabled
	public static final String CONTACTS_ENABLE   = "contacts_enable";     // to check the contacts sync is enabled
	public static final String CALENDAR_ENABLE   = "calendar_enable";     // to check the calendar sync is enabled
	public static final String TASKS_ENABLE      = "tasks_enable";        // to check the tasks sync is enabled
	public static final String NOTES_ENABLE      = "notes_enable";        // to check the notes sync is enabled

	// UI refresh sync state
	public static final int REFRESH_SYNC_STATUS_ENABLE = 1;
	/**
	 * Message codes shared by both handlers: the background handler receives them and forwards the
	 * same code, with its result Bundle, to mUiHandler.
	 */
	public static final int REFRESH_SYNC_STATUS_PROCESS = 2;
	/**
	 * Sent only to mUiHandler, delayed 500 ms, so the loading dialog appears only if a refresh is
	 * still queued by then.
	 */
	public static final int REFRESH_SHOW_LOADING = 3;

	/**
	 * Asset file read in full by getLicenseMessage.
	 */
	private static final String LICENSE_AGREE_ASSET_FILE_NAME = "license_asset.txt";

	/**
	 * Set from system settings in onResume; refreshStatusBar uses them for the last-synchronized
	 * text, so they must be set before it first runs.
	 */
	private DateFormat mSystemDateFormat;
	private DateFormat mSystemTimeFormat;

	/**
	 * mLoadingDlg is created by showLoading and cleared by closeLoading; mResyncDialog stays up
	 * during a full resync until a resync done or failed broadcast arrives.
	 */
	private ProgressDialog mLoadingDlg;
	private ProgressDialog mResyncDialog;

	/**
	 * mAlertDialog holds whichever of the HTTP status or low-memory dialogs is up, and
	 * showHttpsStatusMessage shows nothing while it is set; mConfirmUpdateAlertDialog likewise
	 * allows only one update confirmation at a time.
	 */
	private AlertDialog mAlertDialog = null;
	private AlertDialog mConfirmUpdateAlertDialog = null;
	/**
	 * The background handler and its looper live from onCreate to onDestroy; the refresh helpers
	 * skip their work once mHandler is null.
	 */
	private RefreshSyncHandler mHandler;
	private Looper mLooper;

	private ImageButton mAccountSettingBtn;
	private ImageButton mProfileSettingBtn;
	private ImageButton mGeneralOptionsBtn;
	private LinearLayout mEmailSettingLayout;
	private LinearLayout mCalendarSettingLayout;
	private LinearLayout mTasksSettingLayout;
	private LinearLayout mNotesSettingLayout;
	private ImageButton mEmailSyncBtn;
	private ImageButton mTasksSyncBtn;
	private ImageButton mContactsSyncBtn;
	private ImageButton mCalendarSyncBtn;
	private ImageButton mNotesSyncBtn;
	/**
	 * In auto-sync mode these replace the sync buttons; their checked state mirrors the stored
	 * per-kind sync setting.
	 */
	private CheckBox mEmailChk;
	private CheckBox mContactsChk;
	private CheckBox mCalendarChk;
	private CheckBox mTasksChk;
	private CheckBox mNotesChk;
	/**
	 * Each kind has a start and a stop spinner, and reloadProcessUi shows at most one of each
	 * pair.
	 */
	private ProgressBar mMailStartProgress;
	private ProgressBar mMailStopProgress;
	private ProgressBar mCalendarsStartProgress;
	private ProgressBar mCalendarsStopProgress;
	private ProgressBar mContactsStartProgress;
	private ProgressBar mContactsStopProgress;
	private ProgressBar mTasksStartProgress;
	private ProgressBar mTasksStopProgress;
	private ProgressBar mNotesStartProgress;
	private ProgressBar mNotesStopProgress;
	/**
	 * Holds mSyncStatusView; refreshStatusBar hides it when nothing is syncing and no sync time is
	 * recorded.
	 */
	private LinearLayout mStatusBarLayout;
	private TextView mAccountEmailAddr;
	private TextView mSyncMode;
	private TextView mSyncStatusView;
	private ImageView mLogoView;

	// downloaded package
    private DownloadFile mDownloadFile;
    private NotificationManager mNotificationManager;
    // Update package download task
    private GetUpdatePackageTask mUpdatePackageTask;
    /**
     * Inflated once from a ViewStub by mUpdateTask.create, then slid in and out by show and hide.
     */
    private View mUpdatePackagePanel;

	/**
	 * Builds the notification and download helpers, then starts a background-priority
	 * HandlerThread whose looper backs mHandler, so provider queries for refreshes run off the
	 * main thread; initControls must follow setContentView because it looks up views from that
	 * layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_manager_activity);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Passed the same notification manager that downloadNoti uses.
		mDownloadFile = new DownloadFile(this, mNotificationManager);

		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		thread.start();
		mLooper = thread.getLooper();
		mHandler = new RefreshSyncHandler(mLooper);
		initControls();
	}

	/**
	 * Dismisses the loading dialog if it is showing and drops the reference, so the next
	 * showLoading builds a fresh one; does nothing when there is no dialog.
	 */
	protected void closeLoading() {
		if (mLoadingDlg != null) {
			if (mLoadingDlg.isShowing()) {
				mLoadingDlg.dismiss();
			}
			mLoadingDlg = null;			
		}
	}

	/**
	 * Shows a cancelable loading dialog. If one already exists, even one the user cancelled,
	 * nothing new appears until closeLoading clears the reference.
	 */
	protected void showLoading() {
		if (mLoadingDlg == null) {
			mLoadingDlg = new ProgressDialog(SyncActivity.this);
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setMessage(getString(R.string.loading_messages));
			mLoadingDlg.show();
		}
	}

	/**
	 * Reads the account's email_address column; when fetchInfo returns null the label keeps its
	 * earlier text.
	 */
	private void setAccountEmailAddress() {
		ContentValues cv = EasSettings.Accounts.fetchInfo(
				this.getContentResolver(),
				new String[] { "email_address" });
		if (cv != null) {
			String email = cv.getAsString("email_address");
			mAccountEmailAddr.setText(email);
		}
	}

	/**
	 * Maps the stored sync profile id to a title: 1 manual, 2 direct push, 3 polling, 4 custom;
	 * any other id leaves the text unchanged.
	 */
	private void setProfileText() {
		int profileId = UiUtils.getSyncProfileId(this.getContentResolver(), 1);
		switch (profileId) {
			case 1:
				mSyncMode.setText(R.string.sync_time_title_manual);
				break;
			case 2:
				mSyncMode.setText(R.string.sync_time_title_direct_push);
				break;
			case 3:
				mSyncMode.setText(R.string.sync_time_title_polling);
				break;
			case 4:
				mSyncMode.setText(R.string.sync_time_title_custom);
				break;
		}
	}

  /**
   * Stores the newest intent so onResume, which runs next, reads the extras of the latest launch
   * rather than the first.
   */
  @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
    }

	/**
	 * Reads launch extras and registers the engine broadcast receiver. It then either sends the
	 * user to the dashboard when no account exists or refreshes every part of the screen.
	 * Registration happens on every resume, including the redirect path, which pairs with the
	 * unregister in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		int httpCode = -1;
		Intent curIntent = getIntent();
		if (curIntent != null) {
			// -1 means no status code was passed; only 401 and 500 lead to a dialog further down.
			httpCode = curIntent.getIntExtra("HttpStatusCode", -1);
			boolean refreshIt = curIntent.getBooleanExtra("key_account_auth", false);
			// A true key_account_auth only shows a toast; the screen still loads normally.
			if(refreshIt == true){ // Only one account can be set up on the device
			    Toast.makeText(this, getString(R.string.error_only_one_account), Toast.LENGTH_SHORT).show();
			}
		}
		registerIntentFilter();

		setAccountEmailAddress();
		setProfileText();
		// With no stored account there is nothing to show, so it clears the activities above the
		// dashboard, opens it and finishes.
		if (!EasSettings.Accounts.exists(getContentResolver())) {
			Intent intent = new Intent(this, RentebexDashBoard.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent); 
			finish();
		} else {
			if (httpCode != -1 && ((httpCode == HttpStatus.SC_UNAUTHORIZED) || (httpCode == HttpStatus.SC_INTERNAL_SERVER_ERROR))) {
				showHttpsStatusMessage(httpCode);
			}
			// Fetched before refreshStatusBar, which may format the last sync time with them.
			mSystemDateFormat = UiUtils.getSystemDateFormat(this);
			mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(this);
			// The status line is set directly, while enabled/failed state and progress are queued
			// on the background handler; only the progress refresh asks for the loading dialog,
			// which appears if the query is still queued after 500 ms.
			refreshStatusBar(false, -1, -1);
			refreshSyncEnabledStatus(false);
			refreshSyncProgress(true);
			refreshCheckButton();
			setUseNote(isSupportNotes());

			// Low internal storage shows a dialog whose dismissal finishes this activity.
			boolean bEnoughInternalMemory = Utils.isEnoughInternalMemory();
			if (!bEnoughInternalMemory) {
				showEnoughInternalMemoryAlertDlg();
			}
		}
	}

	/**
	 * Shows or removes the whole notes row, settings and sync control together.
	 */
	private void setUseNote(boolean bEnable) {
		findViewById(R.id.notes_settings).setVisibility(bEnable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Notes are offered only when the account's protocol version is 14.0 or later. If the account
	 * is not ready or reading it throws a RuntimeException, the sync activity is restarted through
	 * EasUtils, this one finishes, and false is returned.
	 */
	private boolean isSupportNotes() {
		boolean bRet = false;
		try {
			Account account = Account.getDefault(this);
			if (account.getProtocolVersion().compareTo(EASVersion.EAS_14_0) >= 0) {
				bRet = true;
			}
		} catch (Account.AccountNotReadyException e) {
			EasUtils.startSyncActivity(this);
			finish();
		} catch (RuntimeException e) {
			EasUtils.startSyncActivity(this);
			finish();
		}
		return bRet;
	}

	/**
	 * With auto sync on, the checkboxes toggle each kind and the manual sync buttons are gone;
	 * with it off, the buttons request one-off syncs and the checkboxes are gone.
	 */
	private void refreshCheckButton() {
		boolean bAutoSync = Utils.isAutoSync(this);
		if (bAutoSync) {
			mEmailSyncBtn.setVisibility(View.GONE);
			mTasksSyncBtn.setVisibility(View.GONE);
			mContactsSyncBtn.setVisibility(View.GONE);
			mCalendarSyncBtn.setVisibility(View.GONE);
			mNotesSyncBtn.setVisibility(View.GONE);
			mEmailChk.setVisibility(View.VISIBLE);
			mCalendarChk.setVisibility(View.VISIBLE);
			mContactsChk.setVisibility(View.VISIBLE);
			mTasksChk.setVisibility(View.VISIBLE);
			mNotesChk.setVisibility(View.VISIBLE);
		} else {
			mEmailSyncBtn.setVisibility(View.VISIBLE);
			mTasksSyncBtn.setVisibility(View.VISIBLE);
			mContactsSyncBtn.setVisibility(View.VISIBLE);
			mCalendarSyncBtn.setVisibility(View.VISIBLE);
			mNotesSyncBtn.setVisibility(View.VISIBLE);
			mEmailChk.setVisibility(View.GONE);
			mCalendarChk.setVisibility(View.GONE);
			mContactsChk.setVisibility(View.GONE);
			mTasksChk.setVisibility(View.GONE);
			mNotesChk.setVisibility(View.GONE);
		}
	}
    /**
     * Shows one dialog for a 401 or 500 status, with the same message for both, and does nothing
     * while mAlertDialog is set. OK and cancel both clear the activity intent so the code is not
     * acted on again at the next resume. Only OK on a 401 opens the account editor. A
     * RuntimeException while building or showing the dialog is swallowed.
     */
    private void showHttpsStatusMessage(final int httpCode) {
		if (mAlertDialog == null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			try {
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setTitle(R.string.exchange_sync_settings);
				dialog.setMessage(R.string.error_internal_server);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (httpCode == HttpStatus.SC_UNAUTHORIZED) {
							Intent intent = new Intent(SyncActivity.this, EditAccountActivity.class);
							startActivity(intent);
						}
						setIntent(null);
						mAlertDialog = null;
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setIntent(null);
						mAlertDialog = null;
					}
				});
				mAlertDialog = dialog.create();
				mAlertDialog.show();
			} catch (RuntimeException e) {
			}
		}
	}
    
	/**
	 * Looks up every view once and routes clicks to onClick; checkbox listeners are not set here
	 * but attached at the end of each reloadStatusUi.
	 */
	private void initControls() {
        
		mAccountSettingBtn = (ImageButton) findViewById(R.id.account_setting);
		mProfileSettingBtn = (ImageButton) findViewById(R.id.profile_setting);
		mGeneralOptionsBtn = (ImageButton) findViewById(R.id.general_options);
		mEmailSettingLayout = (LinearLayout) findViewById(R.id.email_settings);
		mCalendarSettingLayout = (LinearLayout) findViewById(R.id.calendar_settings);
		mTasksSettingLayout = (LinearLayout) findViewById(R.id.tasks_settings);
		mNotesSettingLayout = (LinearLayout) findViewById(R.id.notes_settings);
		mEmailSyncBtn = (ImageButton) findViewById(R.id.email_chk_on_auto_sync_disable);
		mTasksSyncBtn = (ImageButton) findViewById(R.id.task_chk_on_auto_sync_disable);
		mContactsSyncBtn = (ImageButton) findViewById(R.id.contact_chk_on_auto_sync_disable);
		mCalendarSyncBtn = (ImageButton) findViewById(R.id.calendar_chk_on_auto_sync_disable);
		mNotesSyncBtn = (ImageButton) findViewById(R.id.notes_chk_on_auto_sync_disable);
		mEmailChk = (CheckBox) findViewById(R.id.email_chk);
		mCalendarChk = (CheckBox) findViewById(R.id.calendar_chk);
		mContactsChk = (CheckBox) findViewById(R.id.contact_chk);
		mTasksChk = (CheckBox) findViewById(R.id.task_chk);
		mNotesChk = (CheckBox) findViewById(R.id.note_chk);
		mMailStartProgress = (ProgressBar) findViewById(R.id.mail_start_progress);
		mMailStopProgress = (ProgressBar) findViewById(R.id.mail_stop_progress);
		mCalendarsStartProgress = (ProgressBar) findViewById(R.id.calendar_start_progress);
		mCalendarsStopProgress = (ProgressBar) findViewById(R.id.calendar_stop_progress);
		mContactsStartProgress = (ProgressBar) findViewById(R.id.contacts_start_progress);
		mContactsStopProgress = (ProgressBar) findViewById(R.id.contacts_stop_progress);
		mTasksStartProgress = (ProgressBar) findViewById(R.id.tasks_start_progress);
		mTasksStopProgress = (ProgressBar) findViewById(R.id.tasks_stop_progress);
		mNotesStartProgress = (ProgressBar) findViewById(R.id.notes_start_progress);
		mNotesStopProgress = (ProgressBar) findViewById(R.id.notes_stop_progress);
		mStatusBarLayout = (LinearLayout) findViewById(R.id.sync_status_layout);
		mAccountEmailAddr = (TextView) findViewById(R.id.account_address);
		mSyncMode = (TextView) findViewById(R.id.sync_mode);
		mSyncStatusView = (TextView) findViewById(R.id.sync_status);
		mLogoView = (ImageView) findViewById(R.id.logo);
		// add listener
		mAccountSettingBtn.setOnClickListener(this);
		mProfileSettingBtn.setOnClickListener(this);
		mGeneralOptionsBtn.setOnClickListener(this);
		mEmailSyncBtn.setOnClickListener(this);
		mTasksSyncBtn.setOnClickListener(this);
		mContactsSyncBtn.setOnClickListener(this);
		mCalendarSyncBtn.setOnClickListener(this);
		mNotesSyncBtn.setOnClickListener(this);
		mEmailSettingLayout.setOnClickListener(this);
		mCalendarSettingLayout.setOnClickListener(this);
		mTasksSettingLayout.setOnClickListener(this);
		mNotesSettingLayout.setOnClickListener(this);
		mLogoView.setOnClickListener(this);
	}

	/**
	 * Queues an enabled/failed refresh on the background handler; does nothing after onDestroy has
	 * cleared mHandler.
	 */
	private void refreshSyncEnabledStatus(boolean bShowLoading) {
		if (mHandler != null) {
			mHandler.doRefreshSyncStatus(bShowLoading);
		}
	}

	/**
	 * Used when the account is not ready during a click; opens Welcome and finishes this screen.
	 */
	public void moveToWelcome() {
		Intent intent = new Intent(this, Welcome.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Takes effect only after reloadStatusUi has reattached the listener, so it reacts to user
	 * taps, not to loading stored state. Each checkbox maps to one provider authority whose
	 * automatic-sync flag is set for the account built from the stored email address. The progress
	 * refresh afterwards lets a kind that is still syncing after being unchecked switch to its
	 * stop spinner.
	 */
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// update the synchronization setting
		Account a;
		android.accounts.Account acct;
		try {
			a = Account.getDefault(this);
            String email = a.getString("email_address");
			// Rebuilt from name and type on each call; the platform identifies the account by that
			// pair.
			acct = new android.accounts.Account(email, "com.rentebex.sonyericsson.mail");
			if (acct == null) return;
		} catch (Account.AccountNotReadyException e) {
			moveToWelcome();
			return;
		}
		if (v == mEmailChk) {
			ContentResolver.setSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.email", isChecked);
		} else if (v == mCalendarChk) {
			ContentResolver.setSyncAutomatically(acct, "com.android.calendar", isChecked);
		} else if (v == mContactsChk) {
			ContentResolver.setSyncAutomatically(acct, "com.android.contacts", isChecked);
		} else if (v == mTasksChk) {
			ContentResolver.setSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.eas_tasks", isChecked);
		} else if (v == mNotesChk) {
			ContentResolver.setSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.eas_notes", isChecked);
		}
		refreshSyncProgress(false);
	}

	/**
	 * Builds the platform account first; if the account is not ready, every click goes to Welcome
	 * instead. Settings buttons and the logo open screens or the about dialog. Each manual sync
	 * button requests a forced sync of its authority, but only while automatic sync for that
	 * authority is on; otherwise it shows the master-sync alert and returns. The second if chain
	 * handles the per-kind settings rows.
	 */
	public void onClick(View v) {
		Account a;
		android.accounts.Account acct;
		try {
			a = Account.getDefault(this);
            String email = a.getString("email_address");
			acct = new android.accounts.Account(email, "com.rentebex.sonyericsson.mail");
			if (acct == null) return;
		} catch (Account.AccountNotReadyException e) {
			moveToWelcome();
			return;
		}

		if (v == mAccountSettingBtn) {
			startActivity(new Intent(this, EditAccountActivity.class));
		} else if (v == mProfileSettingBtn) {
			startActivity(new Intent(this, GeneralSettings.class));
		} else if (v == mGeneralOptionsBtn) {
			startActivity(new Intent(this, GeneralOptionsPreferenceActivity.class));
		} else if (v == mLogoView) {
			displayAboutDlg();
		} else if( v == mEmailSyncBtn) {
			// The "force" key is the framework's force-sync extra, which makes this one request
			// run regardless of the usual sync settings.
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			if (!ContentResolver.getSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.email")) {
				showAlertDialog();
				return;
			}
			ContentResolver.requestSync(acct, "com.rentebex.sonyericsson.mail.providers.email", extras);
		} else if( v == mTasksSyncBtn) {
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			if (!ContentResolver.getSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.eas_tasks")) {
				showAlertDialog();
				return;
			}
			ContentResolver.requestSync(acct, "com.rentebex.sonyericsson.mail.providers.eas_tasks", extras);
		} else if (v == mContactsSyncBtn) {
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			if (!ContentResolver.getSyncAutomatically(acct, "com.android.contacts")) {
				showAlertDialog();
				return;
			}
			ContentResolver.requestSync(acct, "com.android.contacts", extras);
		} else if (v == mCalendarSyncBtn) {
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			if (!ContentResolver.getSyncAutomatically(acct, "com.android.calendar")) {
				showAlertDialog();
				return;
			}
			ContentResolver.requestSync(acct, "com.android.calendar", extras);
		} else if (v == mNotesSyncBtn) {
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			if (!ContentResolver.getSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.eas_notes")) {
				showAlertDialog();
				return;
			}
			ContentResolver.requestSync(acct, "com.rentebex.sonyericsson.mail.providers.eas_notes", extras);
		}
		if (v == mEmailSettingLayout) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (v == mCalendarSettingLayout) {
			startActivity(new Intent(this, CalendarPreferenceActivity.class));
		} else if (v == mTasksSettingLayout) {
			startActivity(new Intent(this, TasksSettingActivity.class));
		} else if (v == mNotesSettingLayout) {
			startActivity(new Intent(this, NotesSettingsActivity.class));
		}
	}

	/**
	 * Shown when a kind's automatic sync is off; OK opens the system sync settings, and cancel
	 * just closes the dialog.
	 */
	private void showAlertDialog() {
		new AlertDialog.Builder(this)
		.setTitle(android.R.string.dialog_alert_title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.error_access_as_disabled_master_sync)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
				startActivity(intent);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create().show();
	}

	/**
	 * Dispatches menu selections. The help item has no case because it carries an intent, which
	 * the framework starts because this method falls through to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_SYNC_NOW:
			// Sync now needs a network and at least one kind with sync_status=1 in the sync
			// settings table; otherwise a toast explains why nothing starts.
			if (!UiUtils.isNetworkAvailable(SyncActivity.this)) {
				Toast.makeText(SyncActivity.this, 
						getString(R.string.error_network_disconnect), Toast.LENGTH_SHORT).show();
			} else {
				// Check whether any folder kind has sync enabled
				boolean hasSyncEnabledItems = false;
				// Any single row is enough, so only _id is read and only moveToFirst is checked.
				Cursor c = getContentResolver().query(
						EasSettings.SyncSettings.CONTENT_URI, 
						new String[] { "_id" },
						"sync_status=1",
						null,
						null
				);
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							hasSyncEnabledItems = true;
						}
						
					} finally {
						c.close();
					}
				}
				if(hasSyncEnabledItems) {
					Intent service = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
					// Added a extra, in order to run the sync right now.
					service.putExtra("RunImmediately", true);
				
					startService(service);
				} else {
					Toast.makeText(SyncActivity.this, 
							getString(R.string.has_no_sync_enabled_folder_kinds), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case MENU_ITEM_REPORT_LOGS:
			// Builds a device summary in which each field is guarded separately, so a failure
			// replaces only that line with a marker. It then appends the event log and opens the
			// composer with the result as the message body.
			StringBuffer sb = new StringBuffer();
			sb.append("\n\n");
			try {
				sb.append(String.format("Brand : %s\n", Build.BRAND));
			} catch (NullPointerException e) {
				sb.append("Brand exception");
			}
			try {
				sb.append(String.format("SDK Version : %s\n", Build.VERSION.SDK));
			} catch (NullPointerException e) {
				sb.append("SDK Version exception");
			}
			try {
				sb.append(String.format("Release Version : %s\n", Build.VERSION.RELEASE));
			} catch (NullPointerException e) {
				sb.append("Release Version exception");
			}
			try {
				sb.append(String.format("Model : %s\n", Build.MODEL));
			} catch (NullPointerException e) {
				sb.append("Model exception");
			}
			try {
				sb.append(String.format("Acme version : %s\n", getString(R.string.version)));
			} catch (NullPointerException e) {
				sb.append("Acme version exception");
			}
			
			EasSettings.Eventlog.dump(this, sb);

			startActivity(
					new Intent(this, Composer.class)
						.setAction(Composer.ACTION_EVENT_LOG)
						.putExtra("body", sb.toString())
						.putExtra("To", "support@mailsync.example")
						.putExtra("Subject", "[Acme Pro] Event Logs"));
			break;
		case MENU_ITEM_LEGAL_NOTICE:
			displaylegalDlg();
			break;
		case MENU_ITEM_ABOUT:
			displayAboutDlg();
			break;

		case MENU_ITEM_LOCK:
			startActivity(new Intent(this, LockSettingsActivity.class));
			break;
		case MENU_ITEM_POLICIES:
		    startActivity(new Intent(this, ProvisionSettingsViewActivity.class));
		    break;
		case MENU_ITEM_UPDATE_PACKAGE:
		    updatePackageDlg();
		    break;
			
		// Only asks for confirmation here; the resync request itself is sent from the dialog's OK
		// button.
		case MENU_ITEM_RESYNC_DATA:
			questionResyncByUser();
			break;
		// Each engine-control item sends its action to the engine service with no extras.
		case MENU_STOP_ENGINE_SVC: {
				Intent stopIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.STOP_SYNC_ENGINE");
				startService(stopIntent);
			}
			break;
		case MENU_START_ENGINE_SVC: {
				Intent startIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.START_SYNC_ENGINE");
				startService(startIntent);
			}
			break;
		case MENU_RESTART_ENGINE_SVC: {
				Intent restartIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
				startService(restartIntent);
			}
			break;
		case MENU_RESYNC_ALL_DATA: {
				Intent resyncIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FULL_RESYNC");
				startService(resyncIntent);
			}
			break;
		// Kills this app's own process at once; nothing after it runs.
		case MENU_KILL_PROCESS: {
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
			}
			break;
		// Clears every entry in the default shared preferences and writes the change synchronously
		// with commit.
		case MENU_REMOVE_PREFERENCE: {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = settings.edit();
				edit.clear();
				edit.commit();
			}
			break;
		}
		// Returns super's result, so items are not reported as consumed; for the help item this is
		// what lets its intent start.
		return super.onOptionsItemSelected(item); 
	}

	/**
	 * Asks before a full resync. On OK, a non-cancelable progress dialog replaces any earlier one,
	 * the preferred note and task categories are reset to null, and FULL_RESYNC is sent to the
	 * service. The dialog is closed only by onActionResyncDone or onActionResyncFailed.
	 */
	private void questionResyncByUser() {
		new AlertDialog.Builder(this)
		.setTitle(android.R.string.dialog_alert_title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.resync_question)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mResyncDialog != null) {
					mResyncDialog.dismiss();
					mResyncDialog = null;
				}

				mResyncDialog = new ProgressDialog(SyncActivity.this);
				mResyncDialog.setCancelable(false);
				mResyncDialog.setMessage(getString(R.string.resyncing));
				mResyncDialog.show();

				// When do Resync, need to reset sharedpreference values.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SyncActivity.this);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("preferredCategiries_note", null);
				edit.putString("preferredCategiries_task", null);
				edit.commit();

				Intent resyncIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FULL_RESYNC");
				startService(resyncIntent);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create().show();
	}

	/**
	 * Rebuilds group 0 each time the menu opens, so enabled states follow current sync activity.
	 * Sync now and resync are disabled while any kind has a synchronizing folder. The lock and
	 * policies items are left out when WrapProvisionSettings.isSDK() is true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(0);
		MenuItem menuItem = menu.add(0, MENU_ITEM_SYNC_NOW, 0, R.string.menu_sync_now_ics).setIcon(R.drawable.ic_menu_sync);
		boolean bOnGoingSync = isOnGoingSync();
		if (bOnGoingSync) {
			menuItem.setEnabled(false);
		} else {
			menuItem.setEnabled(true);
		}
		menu.add(0, MENU_ITEM_REPORT_LOGS, 0, R.string.menu_report_logs).setIcon(R.drawable.ic_menu_report_logs);
		menu.add(0, MENU_ITEM_LEGAL_NOTICE, 0, R.string.menu_legal_notice).setIcon(R.drawable.ic_menu_legal_notice);
        if (!WrapProvisionSettings.isSDK()) {
            menu.add(0, MENU_ITEM_LOCK, 0, R.string.lock).setIcon(R.drawable.ic_menu_lock); 
        }
		menu.add(0, MENU_ITEM_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.ic_menu_info); 
        if (!WrapProvisionSettings.isSDK()) {
            menu.add(0, MENU_ITEM_POLICIES, 0, R.string.menu_policies).setIcon(R.drawable.ic_menu_lock);
        }
        if(!TextUtils.isEmpty("mOKtPDbJvIipmxUaAwa5doxzN4w")) {
			menu.add(0, MENU_ITEM_UPDATE_PACKAGE, 0, R.string.check_update).setIcon(R.drawable.ic_menu_check_update);
        }
        // The help item carries a view intent for the FAQ page, so choosing it opens a browser
        // without any case in onOptionsItemSelected.
        menu.add(0, MENU_ITEM_HELP, 0, R.string.menu_help).setIcon(R.drawable.ic_menu_help).setIntent(
				new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.mailsync.example/detect-layout/?path=/mail/faq/"))
		);
		// This second check re-reads sync activity and sets both items, so the final enabled state
		// of sync now is decided here.
		menuItem = menu.add(0, MENU_ITEM_RESYNC_DATA, 0, R.string.menu_resync).setIcon(R.drawable.ic_menu_resync);
		bOnGoingSync = isOnGoingSync();
		if (bOnGoingSync) {
			menuItem.setEnabled(false);
			MenuItem syncNowItem = menu.findItem(MENU_ITEM_SYNC_NOW);
			syncNowItem.setEnabled(false);
		} else {
			menuItem.setEnabled(true);
			MenuItem syncNowItem = menu.findItem(MENU_ITEM_SYNC_NOW);
			syncNowItem.setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True as soon as any kind, checked in the order email, calendar, contacts, tasks, notes,
	 * reports a synchronizing folder.
	 */
	private boolean isOnGoingSync() {
		ContentResolver cr = getContentResolver();
		int [] folderKinds = new int[] { 2, 4, 3, 5, 6 };
		for (int i = 0; i < folderKinds.length; i++) {
			if (EasUtils.isFolderSynchronizing(cr, folderKinds[i]))
				return true;
		}
		return false;
	}

	/**
	 * Closes the resync dialog but keeps the reference; the next resync dismisses it again before
	 * replacing it.
	 */
	protected void onActionResyncFailed(Intent intent) {
		if (mResyncDialog != null) {
			mResyncDialog.dismiss();
		}
		Toast.makeText(SyncActivity.this, 
				R.string.resync_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as the failure path, with a success toast.
	 */
	protected void onActionResyncDone(Intent intent) {
		if (mResyncDialog != null) {
			mResyncDialog.dismiss();
		}
		Toast.makeText(SyncActivity.this, 
				R.string.resync_done, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Kept empty; the receiver still runs a progress refresh after calling it.
	 */
	protected void onActionResyncStarted(Intent intent) {
	}

	/**
	 * Finds the display name of the folder the engine is syncing now. The three arrays are read by
	 * one shared index and must stay aligned: 0 email/kind 2, 1 calendar/kind 4, 2 contacts/kind
	 * 3, 3 tasks/kind 5, 4 notes/kind 6. For each kind it looks for a command row with command=0,
	 * sync_mark=1 and that folder_kind. The first match wins: its string folder_id becomes a
	 * folder row id, and that row's name is returned. Returns null when no kind matches.
	 */
	private String getSynchronizingFolderName() {
		String folderName = null;
		Uri [] commandsUri = new Uri[] {
				EasEmail.Commands.CONTENT_URI,
				EasCalendar.Commands.CONTENT_URI,
				EasContacts.Commands.CONTENT_URI,
				EasTasks.Commands.CONTENT_URI,
				EasNotes.Commands.CONTENT_URI,
		};
		Uri [] foldersUri = new Uri[] {
				EasEmail.Folders.CONTENT_URI,
				EasCalendar.Folders.CONTENT_URI,
				EasContacts.Folders.CONTENT_URI, 
				EasTasks.Folders.CONTENT_URI,
				EasNotes.Folders.CONTENT_URI,
		};
		int [] folderKinds = new int[] {
				2, 
				4,
				3, 
				5, 
				6 
		};
		ContentResolver cr = getContentResolver();
		for (int i = 0; i < foldersUri.length; i++) {
			Cursor c = cr.query(commandsUri[i], 
					new String [] { 
						"folder_id"
					},
					"command=0 AND sync_mark=1 AND folder_kind=" + folderKinds[i],
					null,
					null
			);
			if (c != null) {
				try {
					// Returning from inside the try still runs the finally, so the cursor is
					// closed on a match.
					if (c.getCount() > 0) {
						if (c.moveToFirst()) {
							long folderRid = getFolderRid(c.getString(0), foldersUri[i]);
							return getFolderName(folderRid, folderKinds[i]);
						}
					}
				} finally {
					c.close();
				}
			}
		}
		return folderName;
	}

	/**
	 * Turns the string folder_id into the folder table's _id, binding it as a query argument;
	 * returns -1 when folderId is null, the cursor is null or no row matches.
	 */
	private long getFolderRid(String folderId, Uri uri) {
		if (folderId != null) {
			Cursor c = getContentResolver().query(
				uri,
				new String [] { "_id" },
				"folder_id=?",
				new String [] { folderId },
				null
			);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						return c.getLong(0);
					}
				} finally {
					c.close();
				}
			}
		}
		return -1L;
	}

	/**
	 * Sets the status line. An active synchronizing folder always wins and shows its name.
	 * Otherwise, an initial sync shows the folder given by folderRid and folderKind, while other
	 * calls show the newest sync time or hide the bar when none is recorded. Example: no active
	 * folder, isInitSync true, folderRid 12, folderKind 4 gives the initializing string followed
	 * by the name of calendar folder row 12.
	 */
	private void refreshStatusBar(boolean isInitSync, long folderRid, int folderKind) {
		// Made visible first; only the no-sync-time branch hides it again.
		mStatusBarLayout.setVisibility(View.VISIBLE);
		if (isInitSync) {
			String syncFolderName = getSynchronizingFolderName();
			if (syncFolderName != null) {
				mSyncStatusView.setText(getString(R.string.synchronizing));
				mSyncStatusView.append(" ");
				mSyncStatusView.append(syncFolderName);
			} else {
				// Callers pass -1 for missing extras, which ends here and leaves the previous text
				// in place.
				if (folderRid <= 0 || folderKind <= 0) return;
				String folderName = getFolderName(folderRid, folderKind);
				mSyncStatusView.setText(getString(R.string.initializing));
				mSyncStatusView.append(" ");
				mSyncStatusView.append(folderName);
			}
		} else {
			String syncFolderName = getSynchronizingFolderName();
			if (syncFolderName != null) {
				mSyncStatusView.setText(getString(R.string.synchronizing));
				mSyncStatusView.append(" ");
				mSyncStatusView.append(syncFolderName);
			} else {
				long lastSyncTime = getLastSyncTime();
				// A time of zero or below counts as never synced.
				if (lastSyncTime <= 0) {
					mStatusBarLayout.setVisibility(View.GONE);
				} else {
					mSyncStatusView.setText(getString(R.string.last_synchronized));
					mSyncStatusView.append(" ");
					Date d = new Date(lastSyncTime);
					// set the date
					mSyncStatusView.append(mSystemDateFormat.format(d));
					mSyncStatusView.append(" ");
					mSyncStatusView.append(mSystemTimeFormat.format(d));
				}
			}
		}
	}

	/**
	 * Looks up display_name by row id in the folder table chosen by kind (2 email, 3 contacts, 4
	 * calendar, 5 tasks, 6 notes); returns null when no row matches or the cursor is null.
	 */
	private String getFolderName(long folderRid, int folderKind) {
		Uri uri = null;
		switch (folderKind) {
			case 2:
				uri = EasEmail.Folders.CONTENT_URI;
				break;
			case 3:
				uri = EasContacts.Folders.CONTENT_URI;
				break;
			case 4:
				uri = EasCalendar.Folders.CONTENT_URI;
				break;
			case 5:
				uri = EasTasks.Folders.CONTENT_URI;
				break;
			case 6:
				uri = EasNotes.Folders.CONTENT_URI;
				break;
		}
		Cursor c = getContentResolver().query(
			uri,
			new String [] { "display_name" },
			"_id=" + folderRid,
			null,
			null
		);
		String folderName = null;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					folderName = c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		return folderName;
	}

	/**
	 * Returns the latest sync_date across the email, calendar, contacts and tasks folder tables,
	 * each queried with MAX so one value comes back per table. It starts at -1 and stays there if
	 * no query yields a row. Example: email 1000, calendar 0, contacts 2500, tasks 1800 gives
	 * 2500.
	 */
	private long getLastSyncTime() {
		long date = -1L;
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(
			EasEmail.Folders.CONTENT_URI,
			new String [] { "MAX(sync_date)" },
			null,
			null,
			null
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					date = c.getLong(0);
				}				
			} finally {
				c.close();
			}
		}

		c = cr.query(
			EasCalendar.Folders.CONTENT_URI,
			new String [] { "MAX(sync_date)" },
			null,
			null,
			null
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					date = Math.max(date, c.getLong(0));
				}
			} finally {
				c.close();
			}
		}

		c = cr.query(
			EasContacts.Folders.CONTENT_URI,
			new String [] { "MAX(sync_date)" },
			null,
			null,
			null
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					date = Math.max(date, c.getLong(0));
				}
			} finally {
				c.close();
			}
		}

		c = cr.query(
			EasTasks.Folders.CONTENT_URI,
			new String [] { "MAX(sync_date)" },
			null,
			null,
			null
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					date = Math.max(date, c.getLong(0));
				}
			} finally {
				c.close();
			}
		}

		return date;
	}

	/**
	 * Queues a progress refresh on the background handler; does nothing after onDestroy.
	 */
	private void refreshSyncProgress(boolean bShowLoading) {
		if (mHandler != null) {
			mHandler.doRefreshSyncProgress(bShowLoading);
		}
	}

	/**
	 * Its looper belongs to the background HandlerThread, so handleMessage and its provider
	 * queries never block the main thread. The do methods, by contrast, are called directly on the
	 * main thread, which is why they may touch views. Results travel to mUiHandler as a Bundle
	 * keyed by the constants above.
	 */
	private class RefreshSyncHandler extends Handler {

		public RefreshSyncHandler(Looper looper) {
			super(looper);
		}

		/**
		 * 
		 * @param bShowLoading flag to set whether show loading UI.
		 * <p> <code>true</code> : show loading UI
		 * <p> <code>false</code> : don't show loading UI
		 */
		public void doRefreshSyncStatus(boolean bShowLoading) {
			// Detached before the refresh so the setChecked calls in reloadStatusUi do not write
			// back through onCheckedChanged; reloadStatusUi reattaches them last.
			mEmailChk.setOnCheckedChangeListener(null);
			mCalendarChk.setOnCheckedChangeListener(null);
			mContactsChk.setOnCheckedChangeListener(null);
			mTasksChk.setOnCheckedChangeListener(null);
			mNotesChk.setOnCheckedChangeListener(null);

			// Removing a queued request of the same type before sending keeps at most one pending
			// per type. A pending loading message is dropped too, so only the newest request's 500
			// ms delay counts.
			removeMessages(REFRESH_SYNC_STATUS_ENABLE);
			mUiHandler.removeMessages(REFRESH_SHOW_LOADING);
			sendEmptyMessage(REFRESH_SYNC_STATUS_ENABLE);
			if (mUiHandler != null && bShowLoading) {
				mUiHandler.sendEmptyMessageDelayed(REFRESH_SHOW_LOADING, 500);
			}
		}

		/**
		 * 
		 * @param bShowLoading flag to set whether show loading UI.
		 * <p> <code>true</code> : show loading UI
		 * <p> <code>false</code> : don't show loading UI
		 */
		public void doRefreshSyncProgress(boolean bShowLoading) {
			// Same queuing pattern as doRefreshSyncStatus, without touching the checkbox
			// listeners.
			removeMessages(REFRESH_SYNC_STATUS_PROCESS);
			mUiHandler.removeMessages(REFRESH_SHOW_LOADING);
			sendEmptyMessage(REFRESH_SYNC_STATUS_PROCESS);
			if (mUiHandler != null && bShowLoading) {
				mUiHandler.sendEmptyMessageDelayed(REFRESH_SHOW_LOADING, 500);
			}
		}

		/**
		 * Queries on the background thread, fills a fresh Bundle through the matching setup
		 * method, and posts a message with the same code and that Bundle to mUiHandler.
		 */
		public void handleMessage(Message msg) {
			// Stops once the activity is finishing, so no results are posted to a closing screen.
			if (isFinishing()) return;
			ContentResolver cr = getContentResolver();
			Bundle result = new Bundle();
			switch (msg.what) {
			case REFRESH_SYNC_STATUS_ENABLE:
				setupSyncStatus(cr, result);
				break;
			case REFRESH_SYNC_STATUS_PROCESS:
				setupSyncProcess(cr, result);
				break;
			}
			if (result != null) {
				// setData attaches the Bundle that mUiHandler reads back with getData.
				Message newMsg = mUiHandler.obtainMessage(msg.what);
				newMsg.setData(result);
				mUiHandler.sendMessage(newMsg);
			}
			super.handleMessage(msg);
		}

		/**
		 * Reads a per-kind enabled flag, and a failed flag that is true when the kind's sync
		 * failed or EasUtils reports it suspended. Example: calendar (kind 4) not failed but
		 * suspended gives CALENDAR_FAILED true, which shows its failure icon.
		 */
		private void setupSyncStatus(ContentResolver resolver, Bundle result) {

			boolean isEnabled = false;

			isEnabled = EasSettings.SyncSettings.isSyncEnabled(resolver, 2);
			result.putBoolean(EMAIL_ENABLE, isEnabled);
			isEnabled = EasSettings.SyncSettings.isSyncEnabled(resolver, 3);
			result.putBoolean(CONTACTS_ENABLE, isEnabled);
			isEnabled = EasSettings.SyncSettings.isSyncEnabled(resolver, 4);
			result.putBoolean(CALENDAR_ENABLE, isEnabled);
			isEnabled = EasSettings.SyncSettings.isSyncEnabled(resolver, 5);
			result.putBoolean(TASKS_ENABLE, isEnabled);
			isEnabled = EasSettings.SyncSettings.isSyncEnabled(resolver, 6);
			result.putBoolean(NOTES_ENABLE, isEnabled);

			// check that there is a folder that has a failed status.
			boolean isFailed = EasSettings.SyncSettings.isSyncFailed(resolver, 2) || 
				EasUtils.isSyncSuspended(resolver, 2);
			result.putBoolean(EMAIL_FAILED, isFailed);
			isFailed = EasSettings.SyncSettings.isSyncFailed(resolver, 3) ||
				EasUtils.isSyncSuspended(resolver, 3);
			result.putBoolean(CONTACTS_FAILED, isFailed);
			isFailed = EasSettings.SyncSettings.isSyncFailed(resolver, 4) ||
				EasUtils.isSyncSuspended(resolver, 4);
			result.putBoolean(CALENDAR_FAILED, isFailed);
			isFailed = EasSettings.SyncSettings.isSyncFailed(resolver, 5) ||
				EasUtils.isSyncSuspended(resolver, 5);
			result.putBoolean(TASKS_FAILED, isFailed);
			isFailed = EasSettings.SyncSettings.isSyncFailed(resolver, 6) ||
				EasUtils.isSyncSuspended(resolver, 6);
			result.putBoolean(NOTES_FAILED, isFailed);
		}

		/**
		 * One in-progress flag per kind, using the same kind numbers as getFolderName.
		 */
		private void setupSyncProcess(ContentResolver resolver, Bundle result) {
			result.putBoolean(EMAIL_SYNCHRONIZING, EasUtils.isFolderSynchronizing(resolver, 2));
			result.putBoolean(CONTACTS_SYNCHRONIZING, EasUtils.isFolderSynchronizing(resolver, 3));
			result.putBoolean(CALENDAR_SYNCHRONIZING, EasUtils.isFolderSynchronizing(resolver, 4));
			result.putBoolean(TASKS_SYNCHRONIZING, EasUtils.isFolderSynchronizing(resolver, 5));
			result.putBoolean(NOTES_SYNCHRONIZING, EasUtils.isFolderSynchronizing(resolver, 6));
		}
	}

	/**
	 * Listens for the engine's folder-initialization, item-sync, ping and resync broadcasts;
	 * called from every onResume and paired with unregisterReceiver in onPause.
	 */
	private void registerIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_STARTED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_DONE");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.PING_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.RESYNC_STARTED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.RESYNC_FAILED");
		filter.addAction("com.rentebex.sonyericsson.mail.intent.action.RESYNC_DONE");
		registerReceiver(mIntentReceiver, filter);
	}

	/**
	 * Runs on the main thread. Folder-init started shows the folder being initialized, and resync
	 * actions go to the onActionResync methods. Item sync started only updates the status line;
	 * item sync failed or done also re-reads enabled and failed state. Ping failure only re-reads
	 * that state, and any other action, such as folder init failed or done, just updates the
	 * status line. Every action ends with a progress refresh.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing()) return;
			String action = intent.getAction();

			if (action.equals("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_STARTED")) {
				// It will over write the status if any.
				long folderRid = intent.getLongExtra("FolderRowId", -1L);
				int folderKind = intent.getIntExtra("FolderKind", -1);
				refreshStatusBar(true, folderRid, folderKind);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.RESYNC_STARTED")) {
				onActionResyncStarted(intent);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.RESYNC_DONE")) {
				onActionResyncDone(intent);
			} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.RESYNC_FAILED")) {
				onActionResyncFailed(intent);
			} else {
				if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED")) {
					// It will over write the status if any.
					refreshStatusBar(false, -1, -1);
				} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED")) {
					refreshSyncEnabledStatus(false);
					refreshStatusBar(false, -1, -1);
				} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE")) {
					// It will over write the status if any.
					refreshSyncEnabledStatus(false);
					refreshStatusBar(false, -1, -1);
				} else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.PING_FAILED")) {
					refreshSyncEnabledStatus(false);
				} else {
					refreshStatusBar(false, -1, -1);
				}	
			}
			refreshSyncProgress(false);
		}
	};

	/**
	 * Undoes the registration made in onResume.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Shows the fixed legal text with a single OK button.
	 */
	private void displaylegalDlg() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setTitle(R.string.license_agreement_title);
		dialog.setMessage(R.string.legal_for_semc);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.create();
		dialog.show();
	}

    /**
     * About dialog built from the about layout; tapping the logo opens it too.
     */
    private void displayAboutDlg() {
        View aboutView = LayoutInflater.from(this).inflate(R.layout.about, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.drawable.icon_rentebex);
        dialog.setTitle(R.string.pro_app_name);
        dialog.setView(aboutView);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.create();
        dialog.show();
    }

    /**
     * Reads the whole license asset into a String with the platform default charset, sizing the
     * buffer from available(); an IOException is rethrown as a RuntimeException.
     */
    private String getLicenseMessage() {
        try {
            InputStream is = getAssets().open(LICENSE_AGREE_ASSET_FILE_NAME); 
            int size = is.available(); 
            byte[] buffer = new byte[size]; 
            is.read(buffer); 
            is.close(); 
            return new String(buffer); 
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the HTTP or low-memory dialog and quits the background looper, which discards its
     * queued messages and lets the thread end. It then clears mHandler so later refresh calls do
     * nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissAlertDlg();
        if (mLooper != null) mLooper.quit();
        mHandler = null;
    }

    /**
     * Dismisses mAlertDialog only while it is showing; a dialog that exists but is hidden keeps
     * its reference.
     */
    private void dismissAlertDlg() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Replaces any current alert with a low-memory warning. OK cancels the dialog and the cancel
     * listener finishes the activity, so both OK and back close the screen. In onResume this runs
     * after the HTTP status dialog, so it dismisses that one.
     */
    private void showEnoughInternalMemoryAlertDlg() {
        dismissAlertDlg();
        mAlertDialog = new AlertDialog.Builder(this)
        .setTitle(android.R.string.dialog_alert_title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.out_of_memory_error)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .create();
        // Closing the dialog also closes the activity
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Applies result Bundles to the views on the main thread and controls the loading dialog. A
     * finished refresh of either type closes the dialog. The delayed REFRESH_SHOW_LOADING opens it
     * only if a refresh is still queued on the background handler, so quick queries never show it.
     * Example: a progress refresh still queued at 500 ms shows the dialog, and its result closes
     * it.
     */
    private Handler mUiHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            Bundle result = msg.getData();
            switch (msg.what) {
                case REFRESH_SYNC_STATUS_ENABLE:
                    reloadStatusUi(result);
                    break;
                case REFRESH_SYNC_STATUS_PROCESS:
                    reloadProcessUi(result);
                    break;
            }
            if (msg.what == REFRESH_SYNC_STATUS_ENABLE || msg.what == REFRESH_SYNC_STATUS_PROCESS) {
                closeLoading();
            } else if ((msg.what == REFRESH_SHOW_LOADING) && mHandler != null && (mHandler.hasMessages(REFRESH_SYNC_STATUS_ENABLE) || mHandler.hasMessages(REFRESH_SYNC_STATUS_PROCESS))) {
                showLoading();
            }
            super.handleMessage(msg);
        }

        // Sets each kind's spinner pair from its synchronizing flag. A syncing kind whose checkbox
        // is checked, while Utils.isRunnableAutoSync is true, shows the start spinner; any other
        // syncing kind shows the stop spinner and the canceling text. A kind that is not syncing
        // hides both spinners. The status line is refreshed only when nothing is canceling, so the
        // canceling text is not overwritten.
        private void reloadProcessUi(Bundle result) {
            boolean bRunnableSync = Utils.isRunnableAutoSync(SyncActivity.this);
            boolean email = result.getBoolean(EMAIL_SYNCHRONIZING, false);
            boolean contacts = result.getBoolean(CONTACTS_SYNCHRONIZING, false);
            boolean calendar = result.getBoolean(CALENDAR_SYNCHRONIZING, false);
            boolean tasks = result.getBoolean(TASKS_SYNCHRONIZING, false);
            boolean notes = result.getBoolean(NOTES_SYNCHRONIZING, false);
            boolean bCanceling = false;
            if (email) {
                if (mEmailChk.isChecked() && bRunnableSync) {
                    mMailStartProgress.setVisibility(View.VISIBLE);
                    mMailStopProgress.setVisibility(View.GONE);
                } else {
                    mMailStartProgress.setVisibility(View.GONE);
                    mMailStopProgress.setVisibility(View.VISIBLE);
                    bCanceling = true;
                    mSyncStatusView.setText(getString(R.string.canceling));
                }
            } else {
                mMailStartProgress.setVisibility(View.GONE);
                mMailStopProgress.setVisibility(View.GONE);
            }

            if (calendar) {
                if (mCalendarChk.isChecked() && bRunnableSync) {
                    mCalendarsStartProgress.setVisibility(View.VISIBLE);
                    mCalendarsStopProgress.setVisibility(View.GONE);
                } else {
                    mCalendarsStartProgress.setVisibility(View.GONE);
                    mCalendarsStopProgress.setVisibility(View.VISIBLE);
                    bCanceling = true;
                    mSyncStatusView.setText(getString(R.string.canceling));
                }
            } else {
                mCalendarsStartProgress.setVisibility(View.GONE);
                mCalendarsStopProgress.setVisibility(View.GONE);
            }

            if (contacts) {
                if (mContactsChk.isChecked() && bRunnableSync) {
                    mContactsStartProgress.setVisibility(View.VISIBLE);
                    mContactsStopProgress.setVisibility(View.GONE);
                } else {
                    mContactsStartProgress.setVisibility(View.GONE);
                    mContactsStopProgress.setVisibility(View.VISIBLE);
                    bCanceling = true;
                    mSyncStatusView.setText(getString(R.string.canceling));
                }
            } else {
                mContactsStartProgress.setVisibility(View.GONE);
                mContactsStopProgress.setVisibility(View.GONE);
            }

            if (tasks) {
                if (mTasksChk.isChecked() && bRunnableSync) {
                    mTasksStartProgress.setVisibility(View.VISIBLE);
                    mTasksStopProgress.setVisibility(View.GONE);
                } else {
                    mTasksStartProgress.setVisibility(View.GONE);
                    mTasksStopProgress.setVisibility(View.VISIBLE);
                    bCanceling = true;
                    mSyncStatusView.setText(getString(R.string.canceling));
                }
            } else {
                mTasksStartProgress.setVisibility(View.GONE);
                mTasksStopProgress.setVisibility(View.GONE);
            }

            if (notes) {
                if (mNotesChk.isChecked() && bRunnableSync) {
                    mNotesStartProgress.setVisibility(View.VISIBLE);
                    mNotesStopProgress.setVisibility(View.GONE);
                } else {
                    mNotesStartProgress.setVisibility(View.GONE);
                    mNotesStopProgress.setVisibility(View.VISIBLE);
                    bCanceling = true;
                    mSyncStatusView.setText(getString(R.string.canceling));
                }
            } else {
                mNotesStartProgress.setVisibility(View.GONE);
                mNotesStopProgress.setVisibility(View.GONE);
            }

            if (bCanceling == false) {
                refreshStatusBar(false, -1, -1);
            }
        }

        // Sets each checkbox from its enabled flag and each failure icon from its failed flag,
        // then reattaches the checkbox listeners last. Attaching them earlier would let setChecked
        // trigger onCheckedChanged and write the same values back to the sync settings.
        private void reloadStatusUi(Bundle result) {
            ImageView v;
            v = (ImageView) findViewById(R.id.email_sync_failed);
            ImageView mailFailed = v;
            v = (ImageView) findViewById(R.id.calendar_sync_failed);
            ImageView CalendarFailed = v;
            v = (ImageView) findViewById(R.id.contacts_sync_failed);
            ImageView contactsFailed = v;
            v = (ImageView) findViewById(R.id.tasks_sync_failed);
            ImageView tasksFailed = v;
            v = (ImageView) findViewById(R.id.notes_sync_failed);
            ImageView notesFailed = v;

            SyncActivity activity = SyncActivity.this;
            boolean mailSyncEnable = result.getBoolean(EMAIL_ENABLE, false);
            boolean contactsSyncEnable = result.getBoolean(CONTACTS_ENABLE, false);
            boolean calendarSyncEnable = result.getBoolean(CALENDAR_ENABLE, false);
            boolean taskSyncEnable = result.getBoolean(TASKS_ENABLE, false);
            boolean noteSyncEnable = result.getBoolean(NOTES_ENABLE, false);
            boolean mailSyncFailed = result.getBoolean(EMAIL_FAILED, false);
            boolean contactsSyncFailed = result.getBoolean(CONTACTS_FAILED, false);
            boolean calendarSyncFailed = result.getBoolean(CALENDAR_FAILED, false);
            boolean taskSyncFailed = result.getBoolean(TASKS_FAILED, false);
            boolean noteSyncFailed = result.getBoolean(NOTES_FAILED, false);

            if (mailSyncEnable) {
                mEmailChk.setChecked(true);
            } else {
                mEmailChk.setChecked(false);
            }
            if (calendarSyncEnable) {
                mCalendarChk.setChecked(true);
            } else {
                mCalendarChk.setChecked(false);
            }
            if (contactsSyncEnable) {
                mContactsChk.setChecked(true);
            } else {
                mContactsChk.setChecked(false);
            }
            if (taskSyncEnable) {
                mTasksChk.setChecked(true);
            } else {
                mTasksChk.setChecked(false);
            }
            if (noteSyncEnable) {
                mNotesChk.setChecked(true);
            } else {
                mNotesChk.setChecked(false);
            }

            if (mailSyncFailed) {
                mailFailed.setVisibility(View.VISIBLE);
            } else {
                mailFailed.setVisibility(View.GONE);
            }
            if (calendarSyncFailed) {
                CalendarFailed.setVisibility(View.VISIBLE);
            } else {
                CalendarFailed.setVisibility(View.GONE);
            }
            if (contactsSyncFailed) {
                contactsFailed.setVisibility(View.VISIBLE);
            } else {
                contactsFailed.setVisibility(View.GONE);
            }
            if (taskSyncFailed) {
                tasksFailed.setVisibility(View.VISIBLE);
            } else {
                tasksFailed.setVisibility(View.GONE);
            }
            if (noteSyncFailed) {
                notesFailed.setVisibility(View.VISIBLE);
            } else {
                notesFailed.setVisibility(View.GONE);
            }

            mEmailChk.setOnCheckedChangeListener(activity);
            mCalendarChk.setOnCheckedChangeListener(activity);
            mContactsChk.setOnCheckedChangeListener(activity);
            mTasksChk.setOnCheckedChangeListener(activity);
            mNotesChk.setOnCheckedChangeListener(activity);
        }
    };

    /**
     * Starts an update check unless one is already running. Any current download is cancelled and
     * a new task is built with mUpdateTask as its callback. It runs only if the task reports
     * itself executable and a network is available; without a network a toast is shown instead.
     */
    private void updatePackageDlg() {
        if (mUpdatePackageTask == null || mUpdatePackageTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (mDownloadFile != null) {
                mDownloadFile.cancel();
            }
            mUpdatePackageTask = new GetUpdatePackageTask(this, mUpdateTask);
            if (mUpdatePackageTask.isExecuteAble()) {
                if (!UiUtils.isNetworkAvailable(SyncActivity.this)) {
                    Toast.makeText(this, getString(R.string.error_network_disconnect), Toast.LENGTH_SHORT).show();
                } else {
                    mUpdatePackageTask.execute(new String[] { "api.mailsync.example" });
                }
            }
        }
    }

    /**
     * Animates a panel out and hides it; a null panel, one not yet inflated, is ignored.
     */
    private void hidePanel(View panel) {
        if (panel != null) {
            panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out));
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of hidePanel: slides the panel in and makes it visible.
     */
    private void showPanel(View panel) {
        if (panel != null) {
            panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in));
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancel-button handler: interrupts a running task and drops it so the next check builds a new
     * one; a task that is not running is left as it is.
     */
    private void onCancelUpdatePackage() {
        if (mUpdatePackageTask != null && mUpdatePackageTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdatePackageTask.cancel(true);
            mUpdatePackageTask = null;
        }
    }

    /**
     * Callbacks GetUpdatePackageTask uses to reach this activity's views and dialogs.
     */
    private GetUpdatePackageTask.Task mUpdateTask = new GetUpdatePackageTask.Task(){
        public boolean isFinishing() {
            return SyncActivity.this.isFinishing();
        }

        public void showToast(String msg) {
            Toast.makeText(SyncActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        // Inflates the update panel from its ViewStub on first use only; a ViewStub can be
        // inflated once and is then replaced in the view tree, so later calls reuse
        // mUpdatePackagePanel.
        public void create() {
            if (mUpdatePackagePanel == null) {
                mUpdatePackagePanel = ((ViewStub)findViewById(R.id.stub_package_update)).inflate();
                ((ProgressBar) mUpdatePackagePanel.findViewById(R.id.progress)).setIndeterminate(true);
                View cancelButton = mUpdatePackagePanel.findViewById(R.id.button_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        onCancelUpdatePackage();
                    }
                });
            }
        }

        // Dismisses a pending confirmation dialog; the field itself is left set.
        public void destroy() {
            if (mConfirmUpdateAlertDialog != null) {
                mConfirmUpdateAlertDialog.dismiss();
            }
        }

        public void show() {
            showPanel(mUpdatePackagePanel);
        }

        public void hide() {
            hidePanel(mUpdatePackagePanel);
        }

        // The task supplies the download location and file name; the download starts only after
        // the user confirms.
        public void startDownload(String uri, String existedFileName) {
            showConfirmUpdate(uri, existedFileName);
        }
    };

    /**
     * Shows at most one confirmation. OK deletes any app-private file with the given name, posts
     * the progress notification, clears the field and starts the download. Cancel and back only
     * clear the field, so a later check can ask again. A RuntimeException while building or
     * showing the dialog is swallowed.
     */
    private void showConfirmUpdate(final String uri, final String existedFileName) {

        if(mConfirmUpdateAlertDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            try {
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.setTitle(R.string.pro_app_name);
                dialog.setMessage(R.string.confrim_package_update);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFile(existedFileName);
                        downloadNoti();

                        mConfirmUpdateAlertDialog = null;
                        mDownloadFile.start(uri, null, existedFileName);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mConfirmUpdateAlertDialog = null;

                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mConfirmUpdateAlertDialog = null;
                    }
                });
                mConfirmUpdateAlertDialog = dialog.create();
                mConfirmUpdateAlertDialog.show();
            } catch (RuntimeException e) {}
        }
    }

    /**
     * Posts the first progress notification through the updater's Utils before the download
     * begins.
     */
    private void downloadNoti(){
         com.rentebex.sonyericsson.mail.updater.Utils.notificationForProgress(mNotificationManager, this, 0, 0);
         
    }

}
