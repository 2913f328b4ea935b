/*
 * Stand-in for the system's content service behind ContentResolver's sync-status listeners, which
 * Robolectric lacks (ContentResolver.addStatusChangeListener finds no service). Not the platform
 * service: a Robolectric shadow of ContentResolver, on top of Robolectric's own sync settings, that
 * keeps the listeners and tells those that asked for SYNC_OBSERVER_TYPE_SETTINGS on the main thread
 * each time a sync setting changes, as the device does. src/test/resources/robolectric.properties
 * lists it.
 */
package hosts.accounts;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowContentService extends ShadowContentResolver {

    private static final Map<Object, Integer> sMasks = new LinkedHashMap<>();
    private static final Map<Object, SyncStatusObserver> sObservers = new LinkedHashMap<>();
    private static Application sApplication;

    /** The listeners of the running test's application (Robolectric resets its own shadows only). */
    private static void forPresentTest() {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sMasks.clear();
            sObservers.clear();
        }
    }

    @Implementation
    protected static synchronized Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        forPresentTest();
        Object handle = new Object();
        sMasks.put(handle, mask);
        sObservers.put(handle, callback);
        return handle;
    }

    @Implementation
    protected static synchronized void removeStatusChangeListener(Object handle) {
        sMasks.remove(handle);
        sObservers.remove(handle);
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        changed(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Implementation
    protected static void setMasterSyncAutomatically(boolean sync) {
        ShadowContentResolver.setMasterSyncAutomatically(sync);
        changed(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    @Implementation
    protected static void setIsSyncable(Account account, String authority, int syncable) {
        ShadowContentResolver.setIsSyncable(account, authority, syncable);
        changed(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    private static synchronized void changed(final int which) {
        forPresentTest();
        Handler main = new Handler(Looper.getMainLooper());
        for (Map.Entry<Object, SyncStatusObserver> e : sObservers.entrySet()) {
            if ((sMasks.get(e.getKey()) & which) != 0) {
                final SyncStatusObserver observer = e.getValue();
                main.post(() -> observer.onStatusChanged(which));
            }
        }
    }
}
