/*
 * Exposes the email sync adapter to the system sync manager through the service binder.
 * onPerformSync returns early for a foreign account type or when no folder row exists. Otherwise
 * it notifies the app's engine, but only when the sync is forced or both master auto-sync and
 * background data are on. It does this either by broadcasting COMMAND_QUEUED or by starting the
 * SYNC_ITEMS service, in both cases with FolderKind 2. Unlike the calendar and contacts adapters,
 * it does no dirty-row check, so every upload request that passes these tests is forwarded.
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

import com.rentebex.sonyericsson.mail.platform.EasContacts;

public class EasEmailSyncAdapterService extends Service {
	private static final String TAG = "EasEmailSyncAdapterService";
	/**
	 * Set in onCreate and read by onBind, so it exists before any bind is served.
	 */
	EasEmailSyncAdapter easEmailSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built with the application context. autoInitialize is true.
		easEmailSyncAdapter = new EasEmailSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder the sync manager uses to reach onPerformSync.
		return easEmailSyncAdapter.getSyncAdapterBinder();
	}

	class EasEmailSyncAdapter extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public EasEmailSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras,
                String authority, ContentProviderClient provider,
                SyncResult syncResult) {

            // A null account passes this check. Any other account type ends the sync with no
            // action.
            if (account != null && !TextUtils.equals(account.type, "com.rentebex.sonyericsson.mail")) {
                return;
            }
            
            ContentResolver cr = mContext.getContentResolver();
            // 必须是有过同步的账户才进行此操作
            if (!isHaveFolder(cr)) {
                return; 
            }
           
            // A true "force" extra marks a manual sync. It skips both the master auto-sync and
            // background-data conditions.
            boolean manualSync = extras.getBoolean ("force" , false);
            boolean bMasterSync = ContentResolver.getMasterSyncAutomatically();
            ConnectivityManager connManager = (ConnectivityManager)EasEmailSyncAdapterService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manualSync || (bMasterSync && connManager.getBackgroundDataSetting())) {
                // An upload broadcasts COMMAND_QUEUED. A manual non-upload starts the SYNC_ITEMS
                // service. Otherwise COMMAND_QUEUED is broadcast with RunImmediately false.
                if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
                    Intent i = new Intent();
                    i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    i.putExtra("FolderKind", 2);
                    i.putExtra("RunImmediately", manualSync);
                    mContext.sendBroadcast(i);
                } else if (manualSync) {
                    Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                    svc.putExtra("FolderKind", 2);
                    svc.putExtra("RunImmediately", manualSync);
                    EasEmailSyncAdapterService.this.startService(svc);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    i.putExtra("FolderKind", 2);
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
            // Null selection and arguments query every folder row, and one row is enough for true.
            Cursor c = cr.query(EasContacts.Folders.CONTENT_URI,
                                        new String[]{"_id"}, selection, selectionArgs, sortOrder);
            try {
                 if (c.moveToFirst()) {
                       return true;
                 } else {
                     // 一条记录都没有 
                     return false;
                 }
        
            } finally {
                 c.close();
            }
        }
    }
}
