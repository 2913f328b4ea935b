/*
 * Stand-in for the system's content service behind ContentResolver.addStatusChangeListener, which
 * Robolectric leaves unset (the call fails). Not the platform service: a Robolectric shadow of
 * ContentResolver, on top of Robolectric's own sync settings, that keeps the listeners and tells
 * those that watch the sync settings when an authority's or the master automatic sync changes, on
 * the main thread as the device's binder callback reaches the app's handler.
 * src/test/resources/robolectric.properties lists it.
 */
package hosts.accounts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowContentService extends ShadowContentResolver {

    private static final Map<Object, Map.Entry<Integer, SyncStatusObserver>> sListeners = new HashMap<>();
    /** The application the listeners belong to: a new one (the next test) starts with none. */
    private static Object sApplication;

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object handle = new Object();
        synchronized (sListeners) {
            if (sApplication != RuntimeEnvironment.getApplication()) {
                sApplication = RuntimeEnvironment.getApplication();
                sListeners.clear();
            }
            sListeners.put(handle, Map.entry(mask, callback));
        }
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        synchronized (sListeners) {
            sListeners.remove(handle);
        }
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

    private static void changed(final int which) {
        synchronized (sListeners) {
            if (sApplication != RuntimeEnvironment.getApplication()) {
                return;
            }
            for (final Map.Entry<Integer, SyncStatusObserver> listener : sListeners.values()) {
                if ((listener.getKey() & which) != 0) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.getValue().onStatusChanged(which));
                }
            }
        }
    }
}
