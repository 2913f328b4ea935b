/*
 * Turns system and app broadcasts into start, stop and restart calls on the sync services, and
 * ignores every intent while no account exists. Connectivity and phone-state events run on one
 * background executor under the IntentReceiver class lock. They share the static connection state,
 * so the engine starts only on a fresh connection or a change of network type, and a disconnect
 * stops it and resets retry counters. Storage, time, boot, background-data, package-replaced and
 * queued-command intents each map to their own handler, some of which also post or clear
 * notifications.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A broadcast receiver for connectivity, phone state, time, storage, boot,
 * background data, package replaced and queued command intents.
 */
public class IntentReceiver extends BroadcastReceiver {

    /**
     * Marks an unknown or absent network; it is the stored type after any disconnect.
     */
    public static final int UNKNOWN_NETWORK_TYPE = -1;
    private static final String TAG = IntentReceiver.class.getSimpleName();
    /**
     * Public flag set on low storage and cleared when storage is OK, readable from other classes.
     */
    public static volatile boolean mIsStorageLow = false;
    /**
     * Static because a receiver instance does not outlive a single broadcast; together with
     * mNetworkType it remembers the last connected network between events.
     */
    private static volatile boolean mIsAlreadyConnected = false;
	private static volatile int mNetworkType = UNKNOWN_NETWORK_TYPE;
	/** Network events are handled one at a time, in the order they arrive. */
	private static final ExecutorService sNetworkEvents = Executors.newSingleThreadExecutor();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Every branch sits behind this check, so with no account the intent is dropped.
    	if (Account.exists(context)) {
    		String action = intent.getAction();
    		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
    			onActionConnectivityChanged(context, intent);
    		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
    			onActionPhoneStateChanged(context, intent);
    		} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
    			onActionTimeChanged(context, intent);
    		} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
    			onActionTimezoneChanged(context, intent);
    		} else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
    			onActionDeviceStorageLow(context, intent);
    		} else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
    			onActionDeviceStorageOK(context, intent);
    		} else if ("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED".equals(action)) {
    			onActionCommandQueued(context, intent);
    		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
    			onActionBootCompleted(context, intent);
    		} else if  (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
    			onBackgroundDataSettings(context, intent);
    		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
    			// The package name is the data URI's scheme-specific part, e.g.
    			// "package:com.rentebex.sonyericsson.mail" gives "com.rentebex.sonyericsson.mail";
    			// replacement of any other package is ignored.
    			String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
    			if ("com.rentebex.sonyericsson.mail".equals(packageName)) {
    				onActionPackageReplaced(context, intent);
    			}
    		}
    	}
    }

	/**
	 * Runs on a new thread so onReceive returns at once; auto-sync off stops the engine for that
	 * reason, on restarts it, and the sync status is refreshed either way.
	 */
	private void onBackgroundDataSettings(final Context context, Intent intent) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bAutoSync = Utils.isAutoSync(context);
				if (!bAutoSync) {
					SyncEngineService.stopReasonAutoSync(context);
				} else {
					SyncEngineService.restartReasonAutoSync(context);
				}
				Utils.notifySyncStatus(context);
			}
		}).start();
	}

	private void onActionBootCompleted(Context context, Intent intent) {
		SyncEngineService.start(context);
	}

	/**
	 * The current version code is compared with the one stored under "replacedVersionCode"
	 * (default 0), so the notification branch fires once per version change: stored 199 and
	 * current 200 posts the notification and skips the start, while a later replace still at 200
	 * finds them equal and starts the engine.
	 */
	private void onActionPackageReplaced(Context context, Intent intent) {
		boolean startEngineService = true;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int versionCode = Utils.getVersionCode(context);
		int lastVersionCode = preferences.getInt("replacedVersionCode", 0);
		if (lastVersionCode != versionCode) {
			if (versionCode == 200) {
				// Ask the user to reboot instead of starting the engine service.
				String title =  context.getString(R.string.noti_title_reboot);
				String msg = context.getString(R.string.noti_msg_reboot);
		    	NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The ongoing flag keeps the notification shown until it is cleared, and the id
				// comes from the current time cast to int, so each posting gets its own id.
				Notification noti = new Notification(R.drawable.stat_notify_warning, title, System.currentTimeMillis());
				noti.flags |= Notification.FLAG_ONGOING_EVENT;
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, null, 0);
				noti.setLatestEventInfo(context, title, msg, pending);
				notiManager.notify((int)System.currentTimeMillis(), noti);

				startEngineService = false;
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("replacedVersionCode", versionCode);
			editor.commit();
		}

		if (startEngineService) {
			SyncEngineService.start(context);
		}
	}

	/**
	 * Static synchronized takes the same class lock as the handler tasks, which already hold it
	 * when calling this, so the nested lock is re-entrant.
	 */
	public static synchronized void setNetworkConnectionState(boolean isConnected, int networkType) {
        mIsAlreadyConnected = isConnected;
        mNetworkType = networkType;
	}

	/**
	 * True when nothing is connected or the type differs, e.g. connected on type A then an event
	 * for type B counts as new and starts the engine again.
	 */
	private boolean isNewConnection(int networkType) {
		return (!mIsAlreadyConnected || (mNetworkType != networkType));
	}

	private void onActionConnectivityChanged(final Context context,
			final Intent intent) {
        // The NetworkInfo is read from the intent on the receiver thread, before the task is
        // queued.
        final NetworkInfo info = intent
                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		sNetworkEvents.execute(new Runnable() {
			@Override
			public void run() {
		        synchronized (IntentReceiver.class) {
		        // The account is checked again because the task may run after the account has
		        // gone.
		        if (Account.exists(context)) {
		            String networkTypeName = "Unknown";
		            int networkType = UNKNOWN_NETWORK_TYPE;
		            if (info != null) {
		                networkTypeName = info.getTypeName();
		                networkType = info.getType();
		            }

		            // A null NetworkInfo is treated as a disconnect.
		            if ((info != null) && info.isConnected()) {
		                if (isNewConnection(networkType)) {
		                    setNetworkConnectionState(true, networkType);
		                    EasSettings.Eventlog.i(context, TAG, "[NC] Network connected..."
		                            + networkTypeName + ":" + networkType);
		    				SyncEngineService.start(context);
		                } else {
		                    EasSettings.Eventlog.w(context, TAG, "[NC] Already connected..." + networkTypeName + ":" + networkType);
		                }
		            } else {
		                EasSettings.Eventlog.w(context, TAG, "Network disconnected..." + networkTypeName);
		                setNetworkConnectionState(false, UNKNOWN_NETWORK_TYPE);
		                // On disconnect the engine is stopped and the ping failure count and
		                // command try count are reset, so counting starts from zero on the next
		                // connection.
		                SyncEngineService.stop(context);
		                PingFoldersJob.resetFailureCount();
		                CommandController.resetTryCount(context);
		            }
		        }
		        }
			}
		});
	}

	/**
	 * This follows the same rules as onActionConnectivityChanged, but the NetworkInfo is the
	 * active network from ConnectivityManager, and the log tag differs.
	 */
	private void onActionPhoneStateChanged(final Context context, final Intent intent) {
        // The active network is sampled when the broadcast arrives, not when the queued task runs.
        final NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		sNetworkEvents.execute(new Runnable() {
			@Override
			public void run() {
		        synchronized (IntentReceiver.class) {
		        if (Account.exists(context)) {
		            String networkTypeName = "Unknown";
		            int networkType = UNKNOWN_NETWORK_TYPE;
		            if (info != null) {
		                networkTypeName = info.getTypeName();
		                networkType = info.getType();
		            }

		            if ((info != null) && info.isConnected()) {
		                if (isNewConnection(networkType)) {
		                    setNetworkConnectionState(true, networkType);
		                    EasSettings.Eventlog.i(context, TAG, "[PS] Network connected..."
		                            + networkTypeName + ":" + networkType);
		    				SyncEngineService.start(context);
		                } else {
		                    EasSettings.Eventlog.w(context, TAG, "[PS] Already connected..." + networkTypeName + ":" + networkType);
		                }
		            } else {
		            	// The state is reset before logging here, the reverse of the connectivity
		            	// handler; the result is the same.
		            	setNetworkConnectionState(false, UNKNOWN_NETWORK_TYPE);
		                EasSettings.Eventlog.w(context, TAG, "Network disconnected..." + networkTypeName);
		                SyncEngineService.stop(context);
		                PingFoldersJob.resetFailureCount();
		                CommandController.resetTryCount(context);
		            }
		        }
		        }
			}
		});
	}

	/**
	 * A change of time or timezone restarts the engine instead of just starting it.
	 */
	private void onActionTimeChanged(Context context, Intent intent) {
		SyncEngineService.restart(context);
	}

	private void onActionTimezoneChanged(Context context, Intent intent) {
		SyncEngineService.restart(context);
	}

	/**
	 * The flag is set before the engine stops so code reading it sees low storage at once.
	 */
	private void onActionDeviceStorageLow(Context context, Intent intent) {
		mIsStorageLow = true;
		Utils.notifyStorageLow(context);
		SyncEngineService.stop(context);
	}

	private void onActionDeviceStorageOK(Context context, Intent intent) {
		mIsStorageLow = false;
		Utils.clearNotification(context, EasConstants.NotificationIds.STORAGE_LOW);
		SyncEngineService.start(context);
	}

	/**
	 * Missing extras default to not immediate and folder kind -1, which is forwarded as is.
	 */
	private void onActionCommandQueued(Context context, Intent intent) {
		boolean runImmediately = intent.getBooleanExtra("RunImmediately", false);
		int folderKind = intent.getIntExtra("FolderKind", -1);

		if (runImmediately) {
			Intent subIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.RUN_PENDING_REQUESTS");
			subIntent.putExtra("FolderKind", folderKind);
			SyncControllerService.start(context, subIntent, "IntentReceiver.onActionCommandQueued");
		} else {
			int syncMethod = SyncEngineService.getSyncMethod(context);
			boolean bMasterSync = ContentResolver.getMasterSyncAutomatically();
			ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Deferred commands run now only when master sync and background data are both on and
			// the sync method is 1; otherwise nothing is started here.
			if (bMasterSync && connManager.getBackgroundDataSetting()) {
				switch (syncMethod) {
				case 1:
					Intent subIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.RUN_PENDING_REQUESTS");
					subIntent.putExtra("FolderKind", folderKind);
					SyncControllerService.start(context, subIntent, "IntentReceiver.onActionCommandQueued");
					break;
				default:
					break;
				}
			}
		}
	}
}
