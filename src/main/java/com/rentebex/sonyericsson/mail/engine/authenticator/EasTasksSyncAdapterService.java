/*
 * Binds the platform sync framework to a threaded sync adapter that turns tasks sync requests for
 * accounts of the mail type into either a queued-command broadcast or a start of the item-sync
 * service. The adapter is created once in onCreate and its binder is returned from onBind, so
 * onBind depends on onCreate having run first. A request goes ahead only when the tasks folder
 * table has at least one row, and then only if it is manual or if master auto-sync and background
 * data are both on.
 */
package com.rentebex.sonyericsson.mail.engine.authenticator;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.platform.EasTasks;

public class EasTasksSyncAdapterService extends Service{

	private static final String TAG = "EasEmailSyncAdapterService";
	EasTasksSyncAdapter easTasksSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		// The adapter is built here with the application context so that onBind can hand its
		// binder to the framework.
		easTasksSyncAdapter = new EasTasksSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// for communicating with the SyncAdapterFramework in android
		return easTasksSyncAdapter.getSyncAdapterBinder();
	}

	class EasTasksSyncAdapter extends AbstractThreadedSyncAdapter {

		private Context mContext;

		public EasTasksSyncAdapter(Context context, boolean autoInitialize) {
			super(context, autoInitialize);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {


			// A null account also passes this check, while accounts of any other type fall through
			// and nothing is done.
			if (account == null
					|| TextUtils.equals(account.type, "com.rentebex.sonyericsson.mail")) 
			{
				
				ContentResolver cr = mContext.getContentResolver();
				
				// With no folder rows there is nothing to sync, so the method returns before
				// reading any settings.
				if(!isHaveFolder(cr)){
					return;
				}

				boolean bManualSync = extras.getBoolean(
						ContentResolver.SYNC_EXTRAS_MANUAL, false);
				
				boolean bMasterSync = ContentResolver.getMasterSyncAutomatically();
				ConnectivityManager connManager =(ConnectivityManager)
							EasTasksSyncAdapterService.this.
							getSystemService(Context.CONNECTIVITY_SERVICE);
				
				// Manual requests skip the master-sync and background-data checks entirely.
				if( bManualSync || (bMasterSync && connManager.getBackgroundDataSetting()) )
				{
					// An upload request always sends the broadcast, a manual non-upload request
					// starts the sync service, and an automatic non-upload request also
					// broadcasts; for example an automatic non-upload request sends COMMAND_QUEUED
					// with RunImmediately false.
					if(extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
						final Intent i = new Intent();
						i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
	                	i.putExtra("FolderKind", 5);
	                	i.putExtra("RunImmediately", bManualSync);
	                	mContext.sendBroadcast(i);
					// If this is not upload then please do a full sync (but only if it is manual)
					} else if(bManualSync) {
						final Intent i = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
	                	i.putExtra("FolderKind", 5);
	                	i.putExtra("RunImmediately", bManualSync);
	                	EasTasksSyncAdapterService.this.startService(i);
	                } else {
						final Intent i = new Intent();
						i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
	                	i.putExtra("FolderKind", 5);
	                	i.putExtra("RunImmediately", bManualSync);
	                	mContext.sendBroadcast(i);
	                }
				}
	        }
		}
		
		/**
		 * Returns true when the query gives at least one row, and the cursor is closed in the
		 * finally block on both return paths.
		 */
		private boolean isHaveFolder(ContentResolver cr) {
			Cursor c = cr.query(EasTasks.Folders.CONTENT_URI, new String [] {"_id"}, null, null, null);
			try {
				
				if(!c.moveToFirst())
					return false;

				return true;
		    } finally {
		    	c.close();
		    }
		}
	}
}
