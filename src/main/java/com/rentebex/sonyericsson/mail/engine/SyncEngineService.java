/*
 * Runs the background scheduler that decides when mail, calendar, contacts and tasks sync, driven
 * by action intents that the static helpers send to this service. onStart drops a request when
 * storage is low, no account exists or the network is down. Otherwise it holds a partial wake lock
 * and queues the intent on a background handler thread, which dispatches by action and releases
 * the lock once no start message is left. The actions read the sync mode from the default account
 * and the sync method from the profile's day-and-time schedule. They then start ping through
 * SyncControllerService, request a sync and set a polling alarm, or set an alarm for when the next
 * sync period begins; each alarm comes back as TRIGGER_WAKEUP. Process-wide static flags hold the
 * runnable-sync state, the running state, the server ping limits and the time of the last wake-up
 * sync, while a second handler thread debounces platform calendar changes into a calendar sync.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.Account.AccountNotReadyException;
import com.rentebex.sonyericsson.mail.engine.Mailbox.MailboxNotReadyException;
import com.rentebex.sonyericsson.mail.engine.authenticator.EasSyncManagerService;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings.Accounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings.Eventlog;
import com.rentebex.sonyericsson.mail.platform.EasSettings.SyncDays;
import com.rentebex.sonyericsson.mail.platform.EasSettings.SyncProfiles;
import com.rentebex.sonyericsson.mail.platform.EasSettings.SyncSettings;
import com.rentebex.sonyericsson.mail.platform.EasSettings.SyncTimes;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.sync_calendar.SyncFromPlatformCalendar;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import java.util.Calendar;

import junit.framework.Assert;

public class SyncEngineService extends Service {
    private static final String TAG = SyncEngineService.class.getSimpleName();
    /**
     * Cleared together with sAutoSyncRunnableSync by disableRunnableSync. Unlike that flag,
     * isRunnableSync also turns it back on by itself once auto-sync is on again.
     */
    private static boolean sRunnableSync = true;
    /**
     * Changes only through enableRunnableSync and disableRunnableSync; nothing restores it lazily.
     */
    private static boolean sAutoSyncRunnableSync = true;
    /**
     * Fallback ping interval when the account cannot be read, and the delay onDestroy uses for its
     * revive alarm while a sync period is active.
     */
    private static final int SAFETY_WAKE_UP_INTERVAL_IN_SECONDS = 600;
    /**
     * Cap in seconds on the wake-up delay for SCHEDULE_DIRECT_PUSH and on the profile-4 result of
     * getNextSyncTime; it is also the fixed delay for every other profile there.
     */
    private static final int SAFETY_DIRECT_PUSH_INTERVAL_IN_SECONDS = 2160;
    /**
     * The looper and handler fields are written in onCreate and onDestroy and read from other
     * callbacks, such as onStart and CalendarObserver.onChange, hence volatile.
     */
    private volatile Looper mServiceLooper;
    private volatile Looper mObserverLooper;
    private volatile ServiceHandler mServiceHandler;
    private volatile ObserverHandler mObserverHandler;
    /**
     * Partial wake lock that keeps the CPU running while queued intents wait. It also serves as
     * the monitor that pairs onStart's acquire-and-send with ServiceHandler's check-and-release.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * These two are static, so limits set through setServerPingLimits are shared by every caller
     * in the process. They start at the local limits below.
     */
    private static int mServerMaxPing = SyncEngineService.PING_MAX_LIMIT;
    private static int mServerMinPing = SyncEngineService.PING_MIN_LIMIT;
    public static final int PING_MAX_LIMIT              = 30 * 60;  // 1800 sec
    public static final int PING_MIN_LIMIT              = 60;       //   60 sec
    /**
     * Amount in seconds that increasePingInterval and decreasePingInterval add or remove, before
     * setPingInterval clamps the result.
     */
    private static final int PING_STEP                  = 120;      //  120 sec
    public static final int PING_WAIT_LIMIT             = 3 * 60;   //  180 sec
    public static final int SYNC_TIMEOUT_LIMIT          = 3 * 60;   //  180 sec

    /**
     * Wall-clock milliseconds of the last all-folder sync request made by a wake-up or by polling.
     * Because it starts at 0, the first polling check always finds the interval elapsed.
     */
    static long sLastWakeupTriggeredTime = 0;
    /**
     * The observer only acts once onCreate's background task registers it, which happens when
     * Utils.isBuildInCalendarApp is true.
     */
    private CalendarObserver mCalendarObserver = new CalendarObserver(new Handler());

    /**
     * Synchronized on the class, like the other flag accessors, so that reading and restoring
     * sRunnableSync cannot interleave with enable or disable. It never touches
     * sAutoSyncRunnableSync.
     */
    public static synchronized boolean isRunnableSync(Context context) {
        if (false == sRunnableSync && Utils.isAutoSync(context)) {
            sRunnableSync = true;
        }
        return sRunnableSync;
    }


    public static synchronized boolean isAutoSyncRunnableSync() {
        return sAutoSyncRunnableSync;
    }

    /**
     * Used by stopReasonAutoSync to block sync before the stop intent is queued.
     */
    public static synchronized void disableRunnableSync() {
        sAutoSyncRunnableSync = false;
        sRunnableSync = false;
    }
    
    public static synchronized void enableRunnableSync() {
        sAutoSyncRunnableSync = true;
        sRunnableSync = true;
    }
    
    /**
     * Not guarded by a lock. onCreate sets it to true on every creation, and package callers read
     * and change it through the two accessors below.
     */
    private static boolean sIntervalControlRequired;
    
    static void setIntervalControlRequired(boolean b) {
        sIntervalControlRequired = b;
    }
    
    static boolean getIntervalControlRequired() {
        return sIntervalControlRequired;
    }

    /**
     * Set in onCreate and startServiceIfNeed and cleared in onDestroy, so startServiceIfNeed sends
     * its intents only while no instance is up.
     */
    private static boolean sRunEngine = false;
    private static synchronized void runServiceRunning() {
        sRunEngine = true;
    }
    private static synchronized void pauseServiceRunning() {
        sRunEngine = false;
    }
    private static synchronized boolean isServiceRunning() {
        return sRunEngine;
    }

    public static void startServiceIfNeed(Context context) {
        try {
            // The flag is set before startService, so a second call that arrives before onCreate
            // runs sends no duplicate intent. The CHANGE_SYNC_METHOD intent makes the new instance
            // apply the current schedule at once.
            if (!isServiceRunning()) {
                runServiceRunning();
                Intent in = new Intent(context, SyncEngineService.class);
                in.setAction("com.rentebex.sonyericsson.mail.intent.action.CHANGE_SYNC_METHOD");
                context.startService(in);
                // restart EasService
                context.startService(new Intent(context.getApplicationContext(),
                        EasSyncManagerService.class));
                Eventlog.i(context, TAG, "startService(restart)");
            }
        } catch (RuntimeException e) {
            // A RuntimeException from either startService is only logged. Callers get no signal
            // that the start failed.
            Log.w(TAG, "occus an error on startServiceIfNeed");
        }
    }

    /*************************************************************************************
    *
    * Message Controller Section
    *
    *************************************************************************************/
    static void start(Context context) {
        // START_SYNC_ENGINE is still subject to onStart's storage, account and network checks. The
        // EasSyncManagerService start below is sent regardless of them.
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SYNC_ENGINE");
        context.startService(in);
        
        // start EasService
        context.startService(new Intent(context.getApplicationContext(),
                EasSyncManagerService.class));
    }

    static void start(Context context, Intent intent) {
        // Copying the caller's intent keeps its action and extras while setClass retargets only
        // the copy, so the caller's object is left unchanged.
        Intent in = new Intent(intent);
        in.setClass(context, SyncEngineService.class);
        context.startService(in);
    }

    static void start(Context context, String action) {
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction(action);
        context.startService(in);
    }

    /**
     * RESTART_SYNC_ENGINE cancels the alarm, runs pending requests and reapplies the schedule; see
     * onActionRestartSyncEngine.
     */
    static void restart(Context context) {
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
        context.startService(in);
    }

    /**
     * The stop request is queued like any other action. The handler then calls stopSelfResult with
     * this start's id, which stops the service only if no later start has arrived.
     */
    static void stop(Context context) {
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.STOP_SYNC_ENGINE");
        context.startService(in);
    }


    public static void restartReasonAutoSync(Context context) {
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
        // The flags are enabled before the intent is sent, so the restarted schedule sees sync as
        // runnable.
        enableRunnableSync();
        context.startService(in);
   }

    /**
     * Abort all sync requests and stop Ping feature.
     */
    public static void stopReasonAutoSync(Context context) {
        // Sync is disabled first. When the schedule says method 1 and a ping job is still alive,
        // the ping is aborted through SyncControllerService before the stop is queued.
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.STOP_SYNC_ENGINE");
        disableRunnableSync();
        if (1 == getSyncMethod(context)
            && PingFoldersJob.isAlive()) {
            SyncControllerService.start(context, "com.rentebex.sonyericsson.mail.intent.action.ABORT_PING",
                    "SyncEngineService.stopReasonAutoSync");
        }
        context.startService(in);
    }

    static void stop(Context context, Intent intent) {
        Intent in = new Intent(context, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.STOP_SYNC_ENGINE");
        context.startService(in);
    }

    /*************************************************************************************
    *
    * Preferences Access Section
    *
    *************************************************************************************/
    static int getSyncProfileId(Context context) {
        // Profile 1 is the fallback when no default account is ready or the account read throws
        // IllegalStateException.
        int id = 1;
        try {
            Account account = Account.getDefault(context);
            id = account.getInt("sync_profile_id");
        } catch (IllegalStateException e) {
        } catch (AccountNotReadyException e) {}
        return id;
    }

    static String getSyncProfileName(Context context) {
        // Looks up the display name of the current profile id; returns null when the query yields
        // no cursor or no matching row.
        String name = null;
        int id = getSyncProfileId(context);
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(SyncProfiles.CONTENT_URI, new String[] {
                "display_name"
        }, "_id=" + id, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return name;
    }

    static synchronized boolean setSyncProfileId(Context context, int profileId) {
        // An unchanged id counts as success with no write and no restart.
        if (getSyncProfileId(context) == profileId) {
            return true;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor c =
                cr.query(SyncProfiles.CONTENT_URI, new String[] {
                    "_id"
                }, null, null, null);
        if (null != c) {
            try {
                // The range check counts profile rows, so with 4 rows only ids 1 to 4 are
                // accepted; anything else falls through to false.
                if (profileId > 0 && profileId <= c.getCount()) {
                    c.close();
                    try {
                        Account account = Account.getDefault(context);
                        // A successful write restarts the engine so the new profile's schedule
                        // takes effect; a failed write or an unready account returns false.
                        if (account.setInt("sync_profile_id", profileId)) {
                            restart(context);
                            return true;
                        }
                    } catch (AccountNotReadyException e) {
                        Eventlog.e(context, TAG, e.toString());
                    }
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Builds the minute of the day (for example 14:35 gives 14*60+35 = 875) and looks up the
     * method for that slot in the current profile's row for today, where Calendar counts Sunday as
     * 1 to Saturday as 7. The result is 0 when the lookup throws IllegalStateException.
     */
    static int getSyncMethod(Context context) {
        int syncMethod = 0;
        
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        int day = current.get(Calendar.DAY_OF_WEEK);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int min = current.get(Calendar.MINUTE);
        int time = hour * 60 + min;

        try {
            ContentResolver cr = context.getContentResolver();
            int syncDayId = SyncDays.getSyncDayId(cr, getSyncProfileId(context), day);
            syncMethod = SyncTimes.getSyncMethod(cr, syncDayId, time);
        } catch (IllegalStateException e) {
            Eventlog.e(context, TAG, e.toString());
        }
        return syncMethod;
    }

    /**
     * Reads the mode stored on the account, which is separate from the time-slot method above.
     * Callers accept only 1 or 0, and this falls back to 1 when the account cannot be read.
     */
    static int getSyncMode(Context context) {
        try {
            Account account = Account.getDefault(context);
            return account.getInt("sync_method");
        } catch (IllegalStateException e) {
            Eventlog.e(context, TAG, e.toString());
        } catch (AccountNotReadyException e) {
            Eventlog.e(context, TAG, e.toString());
        }
        return 1;
    }

    static synchronized boolean setSyncMode(Context context, int syncMode) {
        // Returns true when the value is unchanged or the write succeeds; only a real change
        // triggers a restart.
        boolean result = true;
        if (getSyncMode(context) != syncMode) {
            try {
                Account account = Account.getDefault(context);
                if (account.setInt("sync_method", syncMode)) {
                    restart(context);
                } else {
                    result = false;
                }
            } catch (AccountNotReadyException e) {
                Eventlog.e(context, TAG, e.toString());
                result = false;
            }
        }
        return result;
    }

    /**
     * Ping interval in seconds, 600 when the account cannot be read.
     */
    static int getPingInterval(Context context) {
        try {
            Account account = Account.getDefault(context);
            return account.getInt("ping_interval");
        } catch (IllegalStateException e) {
            Eventlog.e(context, TAG, e.toString());
        } catch (AccountNotReadyException e) {
            Eventlog.e(context, TAG, e.toString());
        }
        return SAFETY_WAKE_UP_INTERVAL_IN_SECONDS;
    }

    static boolean setPingInterval(Context context, int pingInterval) {
        // Non-positive values are rejected outright. Others are clamped to the server limits, so
        // with the defaults of 60 to 1800, a request of 2000 becomes 1800 and 30 becomes 60.
        if (pingInterval <= 0) {
            return false;
        }
        if (pingInterval > mServerMaxPing) {
            pingInterval = mServerMaxPing;
        } else if (pingInterval < mServerMinPing) {
            pingInterval = mServerMinPing;
        }

        // Returns true without writing when the stored value already equals the clamped one.
        if (getPingInterval(context) == pingInterval) {
            return true;
        }
        try {
            Account account = Account.getDefault(context);
            return account.setInt("ping_interval", pingInterval);
        } catch (AccountNotReadyException e) {
            Eventlog.e(context, TAG, e.toString());
        }
        return false;
    }

    static boolean increasePingInterval(Context context) {
        // For example 600 becomes 720. At 1800 the sum 1920 clamps back to 1800, and the call
        // returns true as unchanged.
        return setPingInterval(context, getPingInterval(context) + PING_STEP);
    }

    static boolean decreasePingInterval(Context context) {
        // For example 150 becomes 30 and is clamped to 60. At 120 the difference is 0, which
        // setPingInterval rejects, so the call returns false and nothing is written.
        return setPingInterval(context, getPingInterval(context) - PING_STEP);
    }

    static void setServerPingLimits(int max, int min) {
        // Non-positive values are ignored, so an absent server limit keeps the previous bound.
        if (max > 0) {
            mServerMaxPing = max;
        }
        if (min > 0) {
            mServerMinPing = min;
        }
    }

    /**
     * Polling interval in seconds, 1800 when the account cannot be read.
     */
    static int getPollingInterval(Context context) {
        try {
            Account account = Account.getDefault(context);
            return account.getInt("polling_interval");
        } catch (IllegalStateException e) {
            Eventlog.e(context, TAG, e.toString());
        } catch (AccountNotReadyException e) {
            Eventlog.e(context, TAG, e.toString());
        }
        return 1800;
    }

    /**
     * Returns minutes until the next sync period begins, or -1 when no day of the week has one or
     * a lookup throws IllegalStateException. Today is searched from the current minute; later days
     * are searched from midnight, adding the minutes left today plus whole days in between.
     */
    public static int getWakeupInterval(Context context) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        int day = current.get(Calendar.DAY_OF_WEEK);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int min = current.get(Calendar.MINUTE);

        try {
            int time = hour * 60 + min;
            ContentResolver cr = context.getContentResolver();
            int profileId = getSyncProfileId(context);
            int syncDayId = SyncDays.getSyncDayId(cr, profileId, day);
            int interval_in_minutes = SyncTimes.getIntervalToBegin(cr, syncDayId, time);
            if (interval_in_minutes >= 0) {
                return interval_in_minutes;
            }

            int i;
            // For example, Thursday (5) at 22:00 gives time 1320. A period 60 minutes after
            // midnight on Saturday (7) yields 60 + (1440-1320) + (7-5-1)*1440 = 1620 minutes.
            for (i = day + 1; i <= Calendar.SATURDAY; i++) {
                syncDayId = SyncDays.getSyncDayId(cr, profileId, i);
                interval_in_minutes = SyncTimes.getIntervalToBegin(cr, syncDayId, 0);
                if (interval_in_minutes >= 0) {
                    return interval_in_minutes
                            + ((1440 - time) + ((i - day - 1) * 1440));
                }
            }
            // Wraps to Sunday, including today a week later. For example, Friday (6) at 22:00 with
            // a period at 01:00 on Monday (2) gives 60 + 120 + (7-6)*1440 + (2-1)*1440 = 3060
            // minutes.
            for (i = Calendar.SUNDAY; i <= day; i++) {
                syncDayId = SyncDays.getSyncDayId(cr, profileId, i);
                interval_in_minutes = SyncTimes.getIntervalToBegin(cr, syncDayId, 0);
                if (interval_in_minutes >= 0) {
                    return interval_in_minutes
                            + ((1440 - time) + ((Calendar.SATURDAY - day) * 1440) + ((i - 1) * 1440));
                }
            }
        } catch (IllegalStateException e) {
        }
        return -1;
    }

    private void scheduleWakeup(int interval_in_seconds) {
        // A non-positive argument means the alarm is timed to the next sync period. When none
        // exists the result is -60, so the old alarm is cancelled and no new one is set.
        if (interval_in_seconds <= 0) {
            interval_in_seconds = getWakeupInterval(this) * 60;
        }

        Intent in = new Intent(this, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.TRIGGER_WAKEUP");
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent has the same component, action and request code each time, so cancel
        // removes any earlier wake-up and only one alarm is ever pending.
        am.cancel(PendingIntent.getService(this, 0, in, 0));

        if (interval_in_seconds > 0) {
            // Elapsed-realtime wake-up alarms wake the device and count through sleep. A week's
            // worth of seconds (604800) times 1000 still fits in an int.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + (interval_in_seconds * 1000), PendingIntent.getService(this, 0, in, 0));
        }
    }
    private void cancelWakeup() {
        Intent in = new Intent(this, SyncEngineService.class);
        in.setAction("com.rentebex.sonyericsson.mail.intent.action.TRIGGER_WAKEUP");
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getService(this, 0, in, 0));
    }
    
    /**
     * Ping starts when the device is not roaming. While roaming it starts only if manual sync when
     * roaming is off and the profile is enabled for roaming. Account errors are logged, and
     * nothing starts.
     */
    private void startPingFolders() {
        try {
            Account account = Account.getDefault(this);
            boolean manual_sync_when_roaming =
                    account.getBoolean("require_manual_sync_when_roaming");
            boolean enable_profile_in_roaming =
                    0 != account.getInt("enable_profile_in_roaming");
            
            if ((!manual_sync_when_roaming && enable_profile_in_roaming)
                    || (false == Utils.isRoaming(this))) {
                SyncControllerService.start(this, "com.rentebex.sonyericsson.mail.intent.action.START_PING",
                        "SyncEngineService.startPingFolders");
            }
        } catch (AccountNotReadyException e) {
            Eventlog.e(this, TAG, e.toString());
        } catch (IllegalStateException e) {
            Eventlog.e(this, TAG, e.toString());
        }
    }

    private void cancelScheduledJob() {
        cancelWakeup();
    }

    private void syncFolderHierarchy() {
        SyncControllerService.start(this, "com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS",
                "SyncEngineService.syncFolderHierarchy");
    }

    /**
     * Uses the same roaming rule as startPingFolders. The SYNC_ITEMS request carries
     * RunImmediately=true.
     */
    private void syncAllSyncFolders() {
        try {
            Account account = Account.getDefault(this);
            boolean manual_sync_when_roaming =
                    account.getBoolean("require_manual_sync_when_roaming");
            boolean enable_profile_in_roaming =
                    0 != account.getInt("enable_profile_in_roaming");

            if ((!manual_sync_when_roaming && enable_profile_in_roaming)
                    || (false == Utils.isRoaming(this))) {
                Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                intent.putExtra("RunImmediately", true);
                SyncControllerService.start(this, intent, "SyncEngineService.syncAllSyncFolders");
            }
        } catch (AccountNotReadyException e) {
            Eventlog.e(this, TAG, e.toString());
        } catch (IllegalStateException e) {
            Eventlog.e(this, TAG, e.toString());
        }
    }

    /**
     * Runs on the background HandlerThread. Each message carries one start intent in obj and its
     * start id in arg1, and is handled in arrival order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent)msg.obj;
            String action = intent.getAction();

            if ("com.rentebex.sonyericsson.mail.intent.action.START_SYNC_ENGINE".equals(action)) {
                onActionStartSyncEngine(intent, startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE".equals(action)) {
                onActionRestartSyncEngine(intent, startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.STOP_SYNC_ENGINE".equals(action)) {
                onActionStopSyncEngine(intent, startId);
                // Only the stop action ends the service; every other action leaves it running for
                // later intents and alarms.
                stopSelfResult(startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.SCHEDULE_DIRECT_PUSH".equals(action)) {
                onActionScheduleDirectPush(intent, startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.RESUME_DIRECT_PUSH".equals(action)) {
                onActionResumeDirectPush(intent, startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.CHANGE_SYNC_METHOD".equals(action)) {
                onActionChangeSyncMethod(intent, startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.TRIGGER_WAKEUP".equals(action)) {
                onActionTriggerWakeup(intent, startId);
            } else if ("com.rentebex.sonyericsson.mail.intent.action.UPGRADE_ACCOUNT".equals(action)) {
                onActionUpgradeAccount(intent, startId);
            }
            
            // when there is no message in queue and wakelock is held, give up WakeLock
            synchronized (mWakeLock) {
            if ((false == this.hasMessages(0)) && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            }
        }
    }

    public void onActionUpgradeAccount(Intent intent, int startId) {
        // The upgrade runs on its own thread so the handler keeps serving intents; nothing waits
        // for it to finish.
        Thread importThread = new Thread("LegacyAccountImport") {
            @Override
            public void run() {
                removeAccountByUpgrade();
            }
        };
        importThread.start();
    }

    private void removeAccountByUpgrade() {
        ContentResolver cr = getContentResolver();
        // The upgrade flag is saved before the removal request, and it is saved even when no
        // account exists.
        Utils.saveFlagForUpgrade(this);
        if (Accounts.exists(cr)) {
            // Remove account
            SyncControllerService.start(this, "com.rentebex.sonyericsson.mail.intent.action.REMOVE_ACCOUNT",
                    "removeAccountByUpgrade");
        }
    }

    /**
     * Runs on its own thread, separate from the intent queue. Only messages built by
     * SyncFromPlatformCalendar.makeMessage act: each one syncs platform calendar changes for the
     * default account with protocol 12.1, and does nothing when no account name is found.
     */
    private final class ObserverHandler extends Handler {
        public ObserverHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (SyncFromPlatformCalendar.isSyncMessage(msg)) {
                Context context = SyncEngineService.this;
                String addr = EasUtils.getDefaultAccountName(context);

                if (addr != null) {
                    SyncFromPlatformCalendar sync = new SyncFromPlatformCalendar(
                            SyncEngineService.this, addr, EASVersion.EAS_12_1);
                    sync.sync();
                }
            }
        }
    }

    /**
     * Sets up both handler threads and the wake lock, then queues startup cleanup ahead of any
     * start intent.
     */
    @Override
    public void onCreate() {
        initIntervalControlRequired();
        
        Eventlog.i(this, TAG, "Service created - " + TAG);

        // Start separated thread for sync operation
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        HandlerThread observerThread = new HandlerThread("CalendarObserver",
                Process.THREAD_PRIORITY_BACKGROUND);
        observerThread.start();

        mObserverLooper = observerThread.getLooper();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mObserverHandler = new ObserverHandler(mObserverLooper);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference-counted, so a single release frees the lock however many acquires preceded
        // it.
        mWakeLock.setReferenceCounted(false);
        runServiceRunning();

        // Posting the work keeps database access off the main thread. Since onStart runs after
        // onCreate, this task is queued before any start message. A disk or full-storage error
        // only prints, and the remaining steps of the task are skipped.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MailboxManager.resetAttDownloadStatus(SyncEngineService.this);
                    MailboxManager.resetSyncDirtyStatus(SyncEngineService.this);
                    // With no account rows left in the provider, every system account of this type
                    // is removed so the two lists agree.
                    if (!Accounts.exists(getContentResolver())) {
                        android.accounts.Account[] accounts = AccountManager.get(SyncEngineService.this)
                                .getAccountsByType("com.rentebex.sonyericsson.mail");
                        for (android.accounts.Account account : accounts) {
                            AccountManager.get(SyncEngineService.this).removeAccount(account, null,
                                    null);
                        }
                    }
                    ContentResolver cr = getContentResolver();
                    if (Utils.isBuildInCalendarApp(cr)) {
                        cr.registerContentObserver(CalendarContract.Events.CONTENT_URI, true,
                                mCalendarObserver);
                    }
                } catch (SQLiteDiskIOException e) {
                    e.printStackTrace();
                } catch (SQLiteFullException e) {
                    e.printStackTrace();
                }
            }
        });
        // Check Account Existence
        if (Account.exists(this)) {
            Utils.enableIntentReceiver(this);
        }

        // Schedules one calendar sync a second after creation. Removing pending messages with the
        // same what first keeps a single one queued.
        Message msg = SyncFromPlatformCalendar.makeMessage(mObserverHandler.obtainMessage());
        mObserverHandler.removeMessages(msg.what);
        mObserverHandler.sendMessageDelayed(msg, 1000);

        // Every new instance starts with sync allowed.
        enableRunnableSync();
    }

    @Override
    public void onDestroy() {
        mObserverHandler.removeMessages(100);
        // Clearing the handler makes CalendarObserver.onChange stop posting. Quitting the loopers
        // drops whatever messages are still queued.
        mObserverHandler = null;
        mServiceLooper.quit();
        mObserverLooper.quit();

        if (Account.exists(this)) {
            // Before the service goes away, an alarm is set to bring it back, but only while an
            // account exists, the network is up and the mode is 1.
            if (Utils.isNetworkConnected(this)
                    && 1 == SyncEngineService.getSyncMode(this)) {
                int syncMethod = SyncEngineService.getSyncMethod(this);
                if (0 == syncMethod) { // Not within a sync period: wake up when the next one begins
                    scheduleWakeup(-1);
                } else {
                    scheduleWakeup(SyncEngineService.SAFETY_WAKE_UP_INTERVAL_IN_SECONDS);
                }
            }
        } else {
            Utils.disableIntentReceiver(this);
        }
        
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        IntentReceiver.setNetworkConnectionState(false, -1);
        Eventlog.i(this, TAG, "Service destroyed - " + TAG);

        ContentResolver cr = getContentResolver();
        if (Utils.isBuildInCalendarApp(cr)) {
            cr.unregisterContentObserver(mCalendarObserver);
        }
        pauseServiceRunning();
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // The system can deliver a null intent when it restarts the service; such a call does
        // nothing.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // log is recorded in a separate thread
        if (null != mServiceHandler) {
            try {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Eventlog.i(SyncEngineService.this, TAG, "Service started... " + action);
                        } catch (SQLiteDiskIOException e) {
                            e.printStackTrace();
                        } catch (SQLiteFullException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // do nothing
            }
        }
        
        boolean stopSelf = false;
        // The checks run in order: storage, account, network. The first that fails decides the log
        // line.
        if (IntentReceiver.mIsStorageLow) {
            Eventlog.w(this, TAG, "Cannot start service - Available storage is too low.");
            stopSelf = true;
        } else if (!Account.exists(this)) {
            // Do nothing when there is no account.
            Eventlog.w(this, TAG, "Cannot start service - No activated account found.");
            stopSelf = true;
        } else if (!Utils.isNetworkConnected(this)) {
            Eventlog.w(this, TAG, "Cannot start service - Network is not alive.");
            stopSelf = true;
        }
        
        if (stopSelf) {
            // Cancelling the alarm keeps a rejected start from being revived. stopSelf(startId)
            // stops the service only if this is the most recent start.
            cancelWakeup();
            stopSelf(startId);
            return;
        }

        // The lock is taken before the message is sent, so the device stays awake until
        // ServiceHandler drains the queue.
        synchronized (mWakeLock) {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        if (null != mServiceHandler) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        }
    }

    private void onActionStartSyncEngine(Intent intent, int startId) {
        // Database disk or full errors end the action at once. Account or mailbox errors are only
        // logged, and the steps below still run.
        try {
            Account account = Account.getDefault(this);
            MailboxManager mboxMgr = account.getMailbox().getManager();
            MailboxManager.resetAttDownloadStatus(this);
            MailboxManager.resetSyncDirtyStatus(this);
            // A count of zero folders means no hierarchy is stored yet, so a full sync is
            // requested.
            if (mboxMgr.getAllFoldersCount() <= 0) {
                Eventlog.w(this, TAG, "Oops! 0 folders exists. FullSync...");
                SyncControllerService.performFullSync(this, "SyncEngineStarter");
            }
        } catch (AccountNotReadyException e) {
            Eventlog.e(this, TAG, e.toString());
        } catch (MailboxNotReadyException e) {
            Eventlog.e(this, TAG, e.toString());
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
            return;
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            return;
        }

        int syncMode = getSyncMode(this);
        // Pending requests run in every case except mode 1 with the schedule currently on method
        // 2.
        if (1 != syncMode ||
                2 != getSyncMethod(this)) {
            SyncControllerService.start(this, "com.rentebex.sonyericsson.mail.intent.action.RUN_PENDING_REQUESTS",
                    "SyncEngineService.onActionStartSyncEngine");
        }

        // When auto-sync is on, mode 1 reapplies the current method unless it is 0. Any mode other
        // than 0 or 1 fails the assertion, which throws on the handler thread.
        if (Utils.isAutoSync(this)) {
            if (1 == syncMode) {
                if (0 != getSyncMethod(this)) {
                    onActionChangeSyncMethod(intent, startId);
                }
            } else {
                Assert.assertEquals(syncMode, 0);
            }
        }
    }

    private void onActionRestartSyncEngine(Intent intent, int startId) {
        // Cancel the scheduled wake up
        cancelScheduledJob();

        SyncControllerService.start(this, "com.rentebex.sonyericsson.mail.intent.action.RUN_PENDING_REQUESTS",
                "SyncEngineService.onActionRestartSyncEngine");

        // Handle schedule change
        int syncMode = getSyncMode(this);
        if (1 == syncMode) {
            onActionChangeSyncMethod(intent, startId);
        } else {
            Assert.assertEquals(syncMode, 0);
        }
    }

    private void onActionTriggerWakeup(Intent intent, int startId) {
        // The folders are synced and the time recorded before the method is reapplied. That way
        // the method-2 branch sees a fresh sync time and does not request a second sync right
        // away.
        syncAllSyncFolders();

        sLastWakeupTriggeredTime = System.currentTimeMillis();

        onActionChangeSyncMethod(intent, startId);
    }

    private void onActionStopSyncEngine(Intent intent, int startId) {
        // Cancel the scheduled wake up
        cancelScheduledJob();
    }

    private void onActionScheduleDirectPush(Intent intent, int startId) {
        // For profile 4 the alarm targets the next sync period, capped at 2160 seconds. For
        // example, 20 minutes gives 1200 seconds, while 90 minutes gives 5400 and is capped. A
        // result of 0 or below, including -60 when no period exists, also becomes 2160.
        if (4 == UiUtils.getSyncProfileId(
        		getContentResolver(), 1)) {
            int interval = SyncEngineService.getWakeupInterval(this);
            interval = interval * 60;
            if (interval > SAFETY_DIRECT_PUSH_INTERVAL_IN_SECONDS
                    || interval <= 0) {
                interval = SAFETY_DIRECT_PUSH_INTERVAL_IN_SECONDS;
            }
            scheduleWakeup(interval);
        } else {
            scheduleWakeup(SAFETY_DIRECT_PUSH_INTERVAL_IN_SECONDS);
        }
    }

    private void onActionResumeDirectPush(Intent intent, int startId) {
        // The pending alarm is dropped first. With auto-sync on, method 1 starts ping directly and
        // any other method is rescheduled.
        cancelWakeup();
        // Resume background sync if necessary.

        if (Utils.isAutoSync(this)) {
            if (1 == getSyncMethod(this)) {
                startPingFolders();
            } else {
                onActionChangeSyncMethod(intent, startId);
            }
        }
    }

    private void onActionChangeSyncMethod(Intent intent, int startId) {
        int method = getSyncMethod(this);

        // With auto-sync off, only the alarm is cancelled. Method 0 waits for the next period,
        // method 1 pings instead of using an alarm, and method 2 polls.
        if (!Utils.isAutoSync(this)) {
            cancelWakeup();
        } else {
            switch (method) {
                case 0: {
                    scheduleWakeup(0);
                    break;
                }
                case 1: {
                    cancelWakeup();
                    startPingFolders();
                    break;
                }
                case 2: {
                    long current = System.currentTimeMillis();
                    int interval = SyncEngineService.getPollingInterval(this);
                    // For example, with an 1800-second interval and a last sync 600 seconds ago,
                    // nothing is synced and 1200 seconds remain. Integer division drops the
                    // leftover milliseconds. When the interval has elapsed, sync runs now and the
                    // full interval is kept.
                    if ((current - sLastWakeupTriggeredTime) >= (interval * 1000L)) {
                        syncAllSyncFolders();
                        sLastWakeupTriggeredTime = System.currentTimeMillis();
                    } else {
                        interval =
                                (int)(interval - ((current - sLastWakeupTriggeredTime) / 1000));
                    }
    
                    int interval_in_minutes = SyncEngineService.getWakeupInterval(this);
                    // With no upcoming period the polling remainder is used alone. Otherwise the
                    // alarm takes the sooner of the two, so a period starting in 10 minutes gives
                    // min(1200, 600) = 600 seconds.
                    if (interval_in_minutes < 0) {
                        scheduleWakeup(interval);
                    } else {
                        scheduleWakeup(Math.min(interval, interval_in_minutes * 60));
                    }
                    break;
                }
                // Any other method value leaves the current alarm untouched.
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gives clients in the same process direct access to this instance through getService.
     */
    public class LocalBinder extends Binder {
        SyncEngineService getService() {
            return SyncEngineService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    static boolean isEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName comp = new ComponentName(context, SyncEngineService.class);
        // The default state also counts as enabled; only an explicit disabled setting returns
        // false.
        return (pm.getComponentEnabledSetting(comp) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * Change to disable state after the service will be stopped automatically.
     * Change to enable state after the service will be restarted.
     */
    static void setEnabled(Context context, boolean enabled) {
        Eventlog.i(context, TAG, "setEnabled:" + enabled);
        PackageManager pm = context.getPackageManager();
        ComponentName comp = new ComponentName(context, SyncEngineService.class);
        // DONT_KILL_APP keeps the process alive while the component state changes.
        pm.setComponentEnabledSetting(comp, enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Works out the seconds until the next scheduled sync in the same way as the alarm code,
     * without setting anything. Profile 4 uses the time to the next period capped at 2160; profile
     * 3 uses the polling remainder limited by that time; other profiles keep -1.
     */
    public static int getNextSyncTime(Context context, ContentResolver cr) {
        int interval_in_seconds = -1;
        int syncProfileType = UiUtils.getSyncProfileId(cr, 1);
        if (syncProfileType == 4) {
            interval_in_seconds = SyncEngineService.getWakeupInterval(context);
            interval_in_seconds = interval_in_seconds * 60;
            if (interval_in_seconds > SAFETY_DIRECT_PUSH_INTERVAL_IN_SECONDS) {
                interval_in_seconds = SAFETY_DIRECT_PUSH_INTERVAL_IN_SECONDS;
            }
        } else if (syncProfileType == 3) {
            interval_in_seconds = SyncEngineService.getPollingInterval(context);
            long current = System.currentTimeMillis();
            // When the interval has already elapsed, the full polling interval is reported.
            if ((current - SyncEngineService.sLastWakeupTriggeredTime) >= (interval_in_seconds * 1000L)) {
                // do nothing
                // already timer is called
            } else {
                interval_in_seconds =
                        (int)(interval_in_seconds - ((current - SyncEngineService.sLastWakeupTriggeredTime) / 1000));
            }
    
            int interval_in_minutes = SyncEngineService.getWakeupInterval(context);
            if (interval_in_minutes < 0) {
                // just use polling interval
            } else {
                interval_in_seconds =
                        Math.min(interval_in_seconds, interval_in_minutes * 60);
            }
        }
        // The estimate survives only when setting 2 is enabled, settings 4, 3 and 5 are not, and
        // auto-sync is on; every other case returns -1.
        if (SyncSettings.isSyncEnabled(cr, 2)
                && !SyncSettings.isSyncEnabled(cr, 4)
                && !SyncSettings.isSyncEnabled(cr, 3)
                && !SyncSettings.isSyncEnabled(cr, 5)) {
            if (!Utils.isAutoSync(context)) {
                // stop it since Auto-sync option is off
                interval_in_seconds = -1;
            }
        } else {
            interval_in_seconds = -1;
        }
        return interval_in_seconds;
    }
   
    /**
     * Takes the newest sync_date across the email, calendar, contacts and tasks folder tables. It
     * returns -1 when none of the queries yields a row.
     */
    public static long getLastSyncTime(ContentResolver cr) {
        long max_sync = -1;
        Cursor c = cr.query(EasEmail.Folders.CONTENT_URI, new String[] {
            "MAX(sync_date)"
        }, null, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    max_sync = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        c = cr.query(EasCalendar.Folders.CONTENT_URI, new String[] {
            "MAX(sync_date)"
        }, null, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    long date = c.getLong(0);
                    max_sync = Math.max(max_sync, date);
                }
            } finally {
                c.close();
            }
        }

        c = cr.query(EasContacts.Folders.CONTENT_URI, new String[] {
            "MAX(sync_date)"
        }, null, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    long date = c.getLong(0);
                    max_sync = Math.max(max_sync, date);
                }
            } finally {
                c.close();
            }
        }

        c = cr.query(EasTasks.Folders.CONTENT_URI, new String[] {
            "MAX(sync_date)"
        }, null, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    long date = c.getLong(0);
                    max_sync = Math.max(max_sync, date);
                }
            } finally {
                c.close();
            }
        }
        return max_sync;
    }

    /**
     * Returns -1 if any of the four sync types has failed or is suspended; failure takes priority.
     * Otherwise it returns 1 when a folder is synchronizing and auto-sync is runnable, and 0 in
     * all remaining cases.
     */
    public static int getSyncState(Context context, ContentResolver cr) {
        boolean fail = false;
        int repair_err = 0;

        if (SyncSettings.isSyncFailed(cr, 2)
                || EasUtils.isSyncSuspended(cr, 2)) {
            fail =  true;
        }

        if (SyncSettings.isSyncFailed(cr, 4)
                || EasUtils.isSyncSuspended(cr, 4)) {
            fail = true;
        }

        if (SyncSettings.isSyncFailed(cr, 3)
                || EasUtils.isSyncSuspended(cr, 3)) {
            fail = true;
        }

        if (SyncSettings.isSyncFailed(cr, 5)
                || EasUtils.isSyncSuspended(cr, 5)) {
            fail = true;
        }
        
        if (fail == true) {
            repair_err = -1;
        } else {
            boolean auto_sync = Utils.isRunnableAutoSync(context);
            if (EasUtils.isFolderSynchronizing(cr, 2)
                    || EasUtils.isFolderSynchronizing(cr, 4)
                    || EasUtils.isFolderSynchronizing(cr, 5)
                    || EasUtils.isFolderSynchronizing(cr, 3)) {
                if (auto_sync) {
                    repair_err = 1;
                }
            }
        }

        return repair_err;
    }

    private static void initIntervalControlRequired() {
        sIntervalControlRequired = true;
    }

    /**
     * Observer Section
     */
    class CalendarObserver extends ContentObserver {

        public CalendarObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returning true asks for changes made by this app too, though onChange ignores self
         * changes.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes are debounced: each one cancels the pending sync message and schedules a new
            // one 800 ms later, so a burst ends in a single sync. After onDestroy the handler is
            // null and changes are ignored, and a runtime error while posting drops that one
            // notification.
            if (!selfChange && mObserverHandler != null) {
                Log.i(TAG, "change " + "CalendarObserver!");
                try {
                    Message msg = SyncFromPlatformCalendar
                            .makeMessage(mObserverHandler.obtainMessage());
                    mObserverHandler.removeMessages(msg.what);
                    mObserverHandler.sendMessageDelayed(msg, 800);
                } catch (RuntimeException e) {
                    return;
                }
            }
        }
    }
}
