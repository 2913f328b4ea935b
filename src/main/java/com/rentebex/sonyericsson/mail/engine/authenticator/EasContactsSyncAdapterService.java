/*
 * Exposes the contacts sync adapter to the system sync manager through the service binder.
 * onPerformSync first returns early for a foreign account type, when no folder row exists, or for
 * an upload request with no dirty raw contacts for the account. Next it calls
 * BuildInContactSyncManager.syncRawContacts for the account. It then notifies the app's engine,
 * but only when the sync is forced or both master auto-sync and background data are on. It does
 * this either by broadcasting COMMAND_QUEUED or by starting the SYNC_ITEMS service, in both cases
 * with FolderKind 3.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.providers.sync_contact.BuildInContactSyncManager;

public class EasContactsSyncAdapterService extends Service {
	private static final String TAG = "EasContactsSyncAdapterService";
	/**
	 * Created in onCreate and returned as a binder from onBind, so onCreate must run first.
	 */
	EasContactsSyncAdapter easContactsSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built with the application context. autoInitialize is true.
		easContactsSyncAdapter = new EasContactsSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The sync manager drives onPerformSync through this binder.
		return easContactsSyncAdapter.getSyncAdapterBinder();
	}

	class EasContactsSyncAdapter extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public EasContactsSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras,
                String authority, ContentProviderClient provider,
                SyncResult syncResult) {

            // A null account passes this check. Accounts of any other type are skipped.
            if (account != null && !TextUtils.equals(account.type, "com.rentebex.sonyericsson.mail")) {
                return;
            }
            
            ContentResolver cr = mContext.getContentResolver();
            // 必须是有过同步的账户才进行此操作
            if (!isHaveFolder(cr)) {
                return; 
            }
            // Prepare the sync request; if there's only an "upload" flag,
            // check to see if there are pending updates to the account data
            // If there are none, we can skip the account sync
            if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {        
                // The query parameters limit rows to this account's name and the app's account
                // type. DIRTY_SELECTION then keeps only rows with local changes.
                Uri uri =
                    ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.rentebex.sonyericsson.mail")
                    .build();
                Cursor c = cr.query(uri, new String [] {ContactsContract.RawContacts._ID}, DIRTY_SELECTION, null, null);
                try {
                    // When no dirty row exists, an upload request ends here, before
                    // syncRawContacts and before the engine is notified.
                    if (!c.moveToFirst()) return;
                } finally {
                    c.close();
                }
            }
           
            // Runs for every sync that passes the checks above, including upload requests that
            // found dirty rows. It runs before the master-sync and background-data test, so it
            // happens even when no engine request follows.
            BuildInContactSyncManager.syncRawContacts(mContext, account.name);
            
            // A true "force" extra marks a manual sync, which overrides the master auto-sync and
            // background-data settings.
            boolean manualSync = extras.getBoolean ("force" , false);
            boolean bMasterSync = ContentResolver.getMasterSyncAutomatically();
            ConnectivityManager connManager = (ConnectivityManager)EasContactsSyncAdapterService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manualSync || (bMasterSync && connManager.getBackgroundDataSetting())) {
                // An upload broadcasts COMMAND_QUEUED. A manual non-upload starts the SYNC_ITEMS
                // service. Otherwise COMMAND_QUEUED is broadcast with RunImmediately false.
                if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
                    Intent i = new Intent();
                    i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    i.putExtra("FolderKind", 3);
                    i.putExtra("RunImmediately", manualSync);
                    mContext.sendBroadcast(i);
                } else if (manualSync) {
                    Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                    svc.putExtra("FolderKind", 3);
                    svc.putExtra("RunImmediately", manualSync);
                    EasContactsSyncAdapterService.this.startService(svc);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    i.putExtra("FolderKind", 3);
                    i.putExtra("RunImmediately", manualSync);
                    mContext.sendBroadcast(i);
                }
            }
        }
        
        /**
         * 获取是否已有同步过的文件夹
         *
         * @param cr ContentResolver
         * @return true, 有文件夹记录
         */
        private boolean isHaveFolder(ContentResolver cr) {
            String selection = null;
            String sortOrder = null;
            String[] selectionArgs = null;
            // Null selection and arguments fetch every folder row, with no account filter.
            Cursor c = cr.query(EasContacts.Folders.CONTENT_URI,
                                        new String[]{"_id"}, selection, selectionArgs, sortOrder);
            boolean isHave = false;
            
            // If the query returns no cursor, the result stays false, the same as an empty folder
            // table.
            if (c != null) {
                try {
                     if (c.moveToFirst()) {
                        isHave = true;
                    }
                } finally {
                    c.close();
                }
            }
            
            return isHave;
        }
    }

    // 本地有未上传改动的联系人
    private static final String DIRTY_SELECTION =
        ContactsContract.RawContacts.DIRTY + "=1";
}
