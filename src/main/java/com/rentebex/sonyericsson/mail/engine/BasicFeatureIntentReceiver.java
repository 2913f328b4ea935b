/*
 * Reacts to three system broadcasts: boot completion, locale change, and replacement of this app's
 * own package. A locale change sends a plugin-registration command to EventStreamService. A
 * package replacement compares the installed version code with one stored in the default shared
 * preferences. It then either posts an ongoing reboot notification or starts the sync engine and
 * updates calendar and task alarms on a background thread. Boot completion schedules a package
 * restart when no account exists; otherwise it shows the provisioning message if needed, updates
 * alarms in the background and starts the sync engine.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.plugin.EventStreamService;

/**
 * Broadcast receiver for receiving an intent from the system.
 */
public class BasicFeatureIntentReceiver extends BroadcastReceiver {
    private static final String TAG = BasicFeatureIntentReceiver.class.getSimpleName();

    /**
     * Created with the receiver, so it posts to the looper of the thread that built this instance;
     * it is used only to delay the package restart on boot.
     */
    private Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onActionBootCompleted(context, intent);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            onLocalChanged(context, intent);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // Stays null when the intent has no data URI, so the equals check below fails and the
            // broadcast is ignored; otherwise it holds the package name from the "package:" URI.
            String pkg = null;
            if (null != intent.getData()) {
                pkg = intent.getData().getSchemeSpecificPart();
            }
            if ("com.rentebex.sonyericsson.mail".equals(pkg)) {
                onActionPackageReplaced(context, intent);
            }
        }
    }

    private void onLocalChanged(Context context, Intent intent) {
        // The component is set explicitly, so only EventStreamService receives this command.
        Intent plugin = new Intent("com.sonyericsson.eventstream.REGISTER_PLUGINS");
        plugin.setComponent(new ComponentName(context,EventStreamService.class));
        plugin.putExtra("TIMESCAPE_SERVICE_COMMAND", "PLUGIN_REGISTER_PLUGIN");
        context.startService(plugin);
    }

    /**
     * The new apk is replaced to the phone.
     * @param context
     */
    private void onActionPackageReplaced(Context context, Intent intent) {

        // The stored key defaults to 0, so the first replacement after a fresh install takes the
        // version-changed branch unless the version code is itself 0.
        SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(context);
        int versionCode = Utils.getVersionCode(context);

        boolean needInitProcess = false;
        // When the stored version code differs, remember the new one. For versionCode 200 a
        // reboot notification is shown instead of starting the engine service.
        if (prefrences.getInt("replacedVersionCode", 0) != versionCode) {
            if (versionCode == 200) {
                String title = context.getString(R.string.noti_title_reboot);
                String msg = context.getString(R.string.noti_msg_reboot);

                NotificationManager nm = (NotificationManager)
                	context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification noti = new Notification(R.drawable.stat_notify_warning,
                		title, System.currentTimeMillis());
            noti.flags |= Notification.FLAG_ONGOING_EVENT;
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, null, 0);
            noti.setLatestEventInfo(context, title, msg, pi);
                // The id comes from the current time cut to an int, so each such notification is
                // posted separately instead of replacing an earlier one.
                nm.notify((int)System.currentTimeMillis(), noti);
            } else {
                needInitProcess = true;
            }

            // The new version is stored in both branches. For example, stored 0 and new 200 shows
            // the notification and stores 200; another replacement broadcast for 200 then takes
            // the else branch and starts the engine.
            SharedPreferences.Editor editor = prefrences.edit();
            editor.putInt("replacedVersionCode", versionCode);
            editor.commit();
        } else {
            needInitProcess = true;
        }

        // Runs whatever the version outcome, before the engine is started.
        if (Utils.isProvisionLock(context)) {
            Utils.notifyProvisionMessage(context);
        }

        //If apk is upgraded, update the stored DeviceType
        Account.updateDeviceTypePreference(context);

        if (needInitProcess) {
            SyncEngineService.start(context);

            // The provider updates run off the broadcast thread; any exception is swallowed, so a
            // failure here does not affect the engine start above.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        ContentResolver cr = context.getContentResolver();
                        cr.update(EasCalendar.Events.CONTENT_SCHEDULE_ALARM_URI, null, null, null);
                        cr.update(EasTasks.Tasks.CONTENT_SCHEDULE_ALARM_REMOVE_URI, null, null, null);
		    } catch (Exception e) {
			//Ignored
                    }
                }
            }).start();
        }
	}

    private void onActionBootCompleted(Context context, Intent intent) {

        // Without an account, the restart is posted 1000 ms later and the method returns before
        // any provisioning check, alarm work or engine start.
        if (!Account.exists(context)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(context.getPackageName());
                }
            }, 1000);
            return;
        }
        if (Utils.isProvisionLock(context)) {
            Utils.notifyProvisionMessage(context);
        }
        // This thread is started before SyncEngineService.start, so the alarm updates and the
        // engine start run concurrently.
        new Thread(new Runnable() {
            public void run() {
                try {
                    ContentResolver cr = context.getContentResolver();
                    cr.update(EasCalendar.Events.CONTENT_SCHEDULE_ALARM_REMOVE_URI, null, null, null);
                    cr.update(EasTasks.Tasks.CONTENT_SCHEDULE_ALARM_REMOVE_URI, null, null, null);
                } catch (Exception e) {
                    //Ignored
                }
            }
        }).start();

        SyncEngineService.start(context);
    }
}
