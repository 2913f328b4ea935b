package com.rentebex.sonyericsson.mail.engine.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncStatusObserver;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.SyncEngineService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

/**
 * Keeps the app's EAS sync settings in step with the Android sync toggles and the account list,
 * using listeners that live from onCreate until onDestroy.
 */
public class EasSyncManagerService extends Service {
	
    private static final String TAG = EasSyncManagerService.class.getSimpleName();
    
    private static final int BIND_WAIT_SEC = 10;
    private static final int MSG_REMOVE_ACCOUNT_REQ = 101;
    
    private Handler mHandler = new Handler();
    /**
     * Created on the thread that constructs the service, so removal requests are handled there one
     * at a time.
     */
    private final Handler mLoopHandler = new Handler() {
	      @Override
	      public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    	case MSG_REMOVE_ACCOUNT_REQ:
	    		// Binding is asynchronous: the first request only starts the bind, and
	    		// mBoundService is filled in later by onServiceConnected.
	    		if (null == mBoundService) {
	    			bindServiceIfUnbound();
	    			// retry once a second until the service is bound
	    			if (msg.arg1 < BIND_WAIT_SEC) {
	    				// arg1 counts retries from 0, so there are at most BIND_WAIT_SEC (10)
	    				// retries, about ten seconds; after that the request is dropped.
	    				sendMessageDelayed(obtainMessage(MSG_REMOVE_ACCOUNT_REQ, msg.arg1 + 1, 0), 1000L);
	    			}
	    		} else {	    			
	    			// removeAccount runs off the handler thread. The finally block unbinds whether
	    			// it returns or throws.
	    			new Thread(new Runnable() { 
	    				public void run() {
	    					try {
	    						mBoundService.removeAccount();
	    					}
	    					catch(Exception e) {
	    						Log.e(TAG, "removeAccount failed", e);
	    					}
	    					finally {
	    						unbindServiceIfBound();						
	    					}
	    				}
	    			}).start();	    			
	    		}
	    		break;
	    	default:
	    		break;
	    	}
	        super.handleMessage(msg);
	      }

	};	
	
	private ServiceConnection mConnection = new ServiceConnection() { 
		public void onServiceConnected(ComponentName className,
					       IBinder service) { 
			// The service runs in our own process, so its IBinder
			// can be cast to the local binder class.
			mBoundService = ((SyncControllerService.LocalBinder)service).getService();
		}
		
		public void onServiceDisconnected(ComponentName className) { 
			// With this cleared, later removal requests wait for a new connection instead of
			// calling the old instance.
			mBoundService = null;
		}
	};
	
	/**
	 * Checks if user have enable/disable PIM sync in Android Settings
	 * and enable/disable the background sync and PIM sync as required
	 */
	private void checkPIMSyncSettings() {
		
		// Find the Exchange Account
		String email = null;
    	
    	// Everything below depends on a stored email address; without one the method does nothing.
    	ContentValues account = EasSettings.Accounts.fetchInfo(getContentResolver(), new String[] {"email_address"});

    	if (account != null) 
    		email = account.getAsString("email_address");
    	
		if (email != null) {
    		boolean bMasterSync = ContentResolver.getMasterSyncAutomatically();
    		ConnectivityManager connManager =(ConnectivityManager)this
    								.getSystemService(Context.CONNECTIVITY_SERVICE);
    		
    		
    		ContentResolver cr = getContentResolver();
    		// Built from the stored address and the fixed type, so it matches the registered
    		// account only if both are equal.
    		Account acct = new Account(email, "com.rentebex.sonyericsson.mail");
    		
    		boolean bContactAutoSync = ContentResolver.getSyncAutomatically(acct, "com.android.contacts");
    		boolean bTasksAutoSync = ContentResolver.getSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.eas_tasks");
    		boolean bEmailAutoSync = ContentResolver.getSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.email");
    		boolean bCalendarAutoSync = ContentResolver.getSyncAutomatically(acct, "com.android.calendar");
    		boolean bNotesAutoSync = ContentResolver.getSyncAutomatically(acct, "com.rentebex.sonyericsson.mail.providers.eas_notes");
    		
    		// Records whether any per-kind flag differed. The background auto-sync is only started
    		// or stopped when none did.
    		boolean bChangeSync = false;
    		
    		// Each platform flag is copied into EasSettings only when it differs from the stored
    		// value, so unchanged settings cause no writes.
    		try {
    			if(bContactAutoSync != EasSettings.SyncSettings.isSyncEnabled(cr, 3)){
    				bChangeSync = true;
    				EasSettings.SyncSettings.setSyncEnabled(cr, 3, bContactAutoSync);
    			}
    			if(bEmailAutoSync != EasSettings.SyncSettings.isSyncEnabled(cr, 2)){
    				bChangeSync = true;
    				EasSettings.SyncSettings.setSyncEnabled(cr, 2, bEmailAutoSync);
    			}
    			if(bTasksAutoSync != EasSettings.SyncSettings.isSyncEnabled(cr, 5)){
    				bChangeSync = true;
    				EasSettings.SyncSettings.setSyncEnabled(cr, 5, bTasksAutoSync);
    			}
    			if(bCalendarAutoSync != EasSettings.SyncSettings.isSyncEnabled(cr, 4)){
    				bChangeSync = true;
    				EasSettings.SyncSettings.setSyncEnabled(cr, 4, bCalendarAutoSync);
    			}
    			if(bNotesAutoSync != EasSettings.SyncSettings.isSyncEnabled(cr, 6)){
    				bChangeSync = true;
    				EasSettings.SyncSettings.setSyncEnabled(cr, 6, bNotesAutoSync);
    			}
    			
    			if(!bChangeSync){
    				// Auto-sync needs both master sync and background data. It is restarted only
    				// when not already runnable, so repeated callbacks do not restart it.
    				if(bMasterSync && connManager.getBackgroundDataSetting()) {
    					if(!SyncEngineService.isAutoSyncRunnableSync()){
    						SyncEngineService.restartReasonAutoSync(this);
    						Utils.notifySyncStatus(this);
    					}
    				}
    				else {
    					// Read before stopping, so the status is reported only when something was
    					// actually running.
    					boolean isRunnable = SyncEngineService.isAutoSyncRunnableSync();
    					SyncEngineService.stopReasonAutoSync(this);					
    					if(true == isRunnable){
    						Utils.notifySyncStatus(this);
    					}					
    				}
    			}
    		}
    		catch(java.lang.Exception e){
    		}
    	}		
	}
	
	
	
	private SyncControllerService mBoundService;
    private boolean mIsBound;
		
	
	
	/**
	 * mIsBound is set as soon as the bind is requested, before onServiceConnected; it means "bind
	 * requested", not "connected".
	 */
	private synchronized void bindServiceIfUnbound() {
		if (!mIsBound) {
			bindService(new Intent(this, SyncControllerService.class), mConnection, Context.BIND_AUTO_CREATE); 
			mIsBound = true;
		}
	}
	
	/**
	 * Only undoes a bind made by bindServiceIfUnbound; calling it again does nothing.
	 */
	private synchronized void unbindServiceIfBound() {
		if (mIsBound) {
			unbindService(mConnection); 
			mIsBound = false;
			mBoundService = null;
		}		
	}
	
	
	/**
	 * Checks if the EAS account exit in AccountManager
	 */
	private void checkWithAccountManager(){
		AccountManager accountManager = AccountManager.get(this);
		Account [] accounts = accountManager.getAccountsByType("com.rentebex.sonyericsson.mail");
		boolean isAccountExist = false;
		
		// Find the Exchange Account
		String email = null;
    	
    	ContentValues account = EasSettings.Accounts.fetchInfo(getContentResolver(), new String[] {"email_address"});

    	if (account != null) 
    		email = account.getAsString("email_address");    	
    		
    	// With no stored address, no removal is ever requested.
    	if(email != null) {    	
    		// check if account exists
    		for(Account acc : accounts){
    			// Compared ignoring case, so an address stored with different capitalisation still
    			// counts as present.
    			if(acc.name.equalsIgnoreCase(email)){
    				isAccountExist = true;
    				break;
    			}
    		}
    		
    		// Goes through mLoopHandler so the request can wait for SyncControllerService to bind.
    		if(!isAccountExist){
				// request removal of the account
    			mLoopHandler.sendEmptyMessage(MSG_REMOVE_ACCOUNT_REQ);	
    		}
    	}
	}

	/*
	 * SyncStatusObserver
	 * This would be triggered whenever there is a change in the sync settings in
	 * android phone
	 */
	private Object mStatusChangeListenerHandle;
	 
	/**
	 * Registered for SYNC_OBSERVER_TYPE_SETTINGS, so it fires on any sync-setting change on the
	 * device, not only this account's.
	 */
	public class EasSyncStatusObserver implements SyncStatusObserver {
		
	    /** Callback invoked with the sync adapter status changes. */
	    @Override
	    public void onStatusChanged(int which) {
	    	// if the user has changed the settings in sync. Try validating the 
	    	// settings and if we have background data and master sync on
	    	checkPIMSyncSettings();
	    }
	}
	private EasSyncStatusObserver mSyncStatusObserver;
	
	
	/*
	 * AccountUpdatedListener
	 * This would be triggered whenever there is a change in the number of accounts added
	 * in Android settings
	 * 
	 */
	public class EasAccountsUpdatedListener implements OnAccountsUpdateListener {
		
	    /** Callback invoked with the accounts detail changes. */

		public void onAccountsUpdated(Account[] accounts) {
			// check if account still exist in account manager
			checkWithAccountManager();
		}
		 
	}
	private EasAccountsUpdatedListener  mAccountsUpdatedListener;	
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Add the background - sync setting observer
		
		mSyncStatusObserver = new EasSyncStatusObserver();
		// The handle is kept because removeStatusChangeListener in onDestroy needs it.
		mStatusChangeListenerHandle = ContentResolver.addStatusChangeListener(
												ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, mSyncStatusObserver);

    	
    	mAccountsUpdatedListener = new EasAccountsUpdatedListener();
    	
    	// true makes AccountManager call the listener once right away, so a missing account is
    	// also noticed at startup.
    	AccountManager.get(getApplication()).addOnAccountsUpdatedListener(
										mAccountsUpdatedListener, mHandler, true);
		
	}

    /**
     * Both listeners registered in onCreate are removed here so no callbacks reach a destroyed
     * service.
     */
    @Override
    public void onDestroy() {
    	mLoopHandler.removeMessages(MSG_REMOVE_ACCOUNT_REQ);
    	unbindServiceIfBound();
    	// Remove the observers
    	  ContentResolver.removeStatusChangeListener(mStatusChangeListenerHandle);
    	  AccountManager.get(getApplication()).removeOnAccountsUpdatedListener(
					 										mAccountsUpdatedListener);
    	
	      super.onDestroy();
    }

    
    
    private final IBinder mBinder = new LocalBinder();
    @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
    	EasSyncManagerService getService() {
            return EasSyncManagerService.this;
        }
    }
}
