/*
 * Stand-in for the system's sync manager, which runs an app's sync adapters when
 * ContentResolver.requestSync asks for a sync; Robolectric only counts the requests. Not the platform
 * service: runRequestedSyncs() takes each sync adapter service the manifest declares
 * (android.content.SyncAdapter, with its authority and account type in the meta-data), and for each
 * account of that type with a pending request binds the service and starts the sync through its
 * binder, as the device does. A manual request runs always; others only while master sync and the
 * authority's automatic sync are on. Runs and tests call it while they drive the app.
 */
package hosts.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

public final class SyncManager {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private SyncManager() {
    }

    /** Runs every requested sync to its end; returns how many ran. */
    public static int runRequestedSyncs(Context context) throws Exception {
        int ran = 0;
        PackageManager pm = context.getPackageManager();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String authority = xml.getAttributeValue(ANDROID, "contentAuthority");
            String accountType = xml.getAttributeValue(ANDROID, "accountType");
            for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
                if (status == null || status.syncRequests == 0) {
                    continue;
                }
                status.syncRequests = 0;
                Bundle extras = status.syncExtras == null ? new Bundle() : status.syncExtras;
                if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)
                        && !(ContentResolver.getMasterSyncAutomatically()
                                && ContentResolver.getSyncAutomatically(account, authority))) {
                    continue;
                }
                ServiceController<? extends Service> service = Robolectric.buildService(
                        ShadowAccountManagerService.serviceClass(info.serviceInfo.name), bind).create();
                final CountDownLatch finished = new CountDownLatch(1);
                // the adapter takes calls from the system's uid only
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                try {
                    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.get().onBind(bind));
                    adapter.startSync(new ISyncContext.Stub() {
                        public void sendHeartbeat() {
                        }

                        public void onFinished(SyncResult result) {
                            finished.countDown();
                        }
                    }, authority, account, extras);
                    finished.await(60, TimeUnit.SECONDS);
                } finally {
                    ShadowBinder.setCallingUid(Process.myUid());
                    service.destroy();
                }
                ran++;
            }
        }
        return ran;
    }
}
