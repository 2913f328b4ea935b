/*
 * Drives the EAS sync engine from a background service. Intents given to onStart are queued to a
 * single HandlerThread, where ServiceHandler passes each action to an onAction method that runs
 * jobs such as item sync, sending, fetching, folder sync and meeting responses. Once no further
 * intent is queued, the handler resumes or starts the Ping (Direct Push) job according to
 * mIdleOperation, arms a 20-second self-stop and releases the partial WakeLock taken in onStart.
 * Ping results come back through the handlers built in onActionStartPing, which turn a server
 * status or an exception type into rescheduling, heartbeat changes or stopping SyncEngineService.
 * The static request methods serve callers outside the service: they update provider rows, enqueue
 * CommandController requests, or run a job on a new thread and report STARTED, DONE and FAILED
 * broadcasts, while the Instantly methods run a job synchronously and retry or recover according
 * to its status code.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.Attachment;
import com.rentebex.sonyericsson.mail.MessagingException;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.Utility;
import com.rentebex.sonyericsson.mail.engine.builder.MeetingRequestBuilder;
import com.rentebex.sonyericsson.mail.engine.builder.NomalMailBuilder;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustManagerFactory;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestPing;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponsePing;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.FoldersElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.engine.provision.WrapProvisionSettings;
import com.rentebex.sonyericsson.mail.internet.MimeBodyPart;
import com.rentebex.sonyericsson.mail.internet.MimeMessage;
import com.rentebex.sonyericsson.mail.internet.MimeMultipart;
import com.rentebex.sonyericsson.mail.internet.TextBody;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasIntents;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.sync_contact.BuildInContactSyncManager;
import com.rentebex.sonyericsson.mail.smime.NativeSMIME;
import com.rentebex.sonyericsson.mail.smime.SMimeManager;
import com.rentebex.sonyericsson.mail.ui.mail.HtmlConverter;
import com.rentebex.sonyericsson.mail.ui.mail.MailDetailView;
import com.rentebex.sonyericsson.mail.ui.mail.UNCDownloadManagerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * A Service for controlling the Synchronization handling at EAS domain.
 */
public class SyncControllerService extends Service {
    
    /**
     * Serves as the log tag and also names the service thread and the WakeLock created in
     * onCreate.
     */
    private static final String TAG = SyncControllerService.class.getSimpleName();
    /**
     * Deferred operations that ServiceHandler runs after the intent queue drains. The chosen one
     * is kept in mIdleOperation and reset to OP_NULL once it has run.
     */
    private static final int OP_NULL = 0;
    private static final int OP_START_PING = 1;
    private static final int OP_RESUME_PING = 2;
    
    /**
     * Assigned on the main thread in onCreate and read on the service thread. It is volatile so
     * that the handler sees the null written by onDestroy and stops re-arming the idle timer.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Partial WakeLock that is not reference counted, so any number of acquires in onStart is
     * undone by one release in handleMessage. Every acquire and release happens inside
     * synchronized(mWakeLock).
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * The message what-value for the delayed self-stop. Intent messages keep the default what of
     * 0, so hasMessages(0) counts only intent work and never a pending stop.
     */
    private static final int MSG_ID_STOP_SERVICE  = 1;
    /**
     * Delay in milliseconds between the last drained queue and the self-stop message.
     */
    private static final int SERVICE_IDLE_TIME    = 20000; // 20 sec
    /**
     * Set and read only by handleMessage on the service thread, apart from the reset in onCreate.
     * A later action in the same burst overwrites an earlier one.
     */
    private int                          mIdleOperation = OP_NULL;
    /**
     * Returned for every bind. Local clients cast it to LocalBinder and call getService to reach
     * this instance.
     */
    private final IBinder                mBinder        = new LocalBinder();
    /**
     * Runs the pending commands of each folder kind for RUN_PENDING_REQUESTS. It is created once
     * per service instance in onCreate.
     */
    private CommandController            mCommandController;
    
    /**
     * @hide Starts the service
     * @param context the context
     * @param intentAction the intent action
     * @param tag a tag string for debug
     */
    static void start(Context context, String intentAction, String tag) {
        
        // Builds an explicit intent that carries only the action. onStart receives it and queues
        // it to ServiceHandler on the service thread.
        Intent intent = new Intent(context, SyncControllerService.class);
        intent.setAction(intentAction);
        context.startService(intent);
    }
    
    /**
     * @hide Starts the service
     * @param context the context
     * @param intent the intent
     * @param tag a tag string for debug
     */
    static void start(Context context, Intent intent, String tag) {
        
        // Copies the caller's intent so its action and extras are kept and the caller's object is
        // left as it was. Only the target component is replaced with this service.
        Intent startIntent = new Intent(intent);
        startIntent.setClass(context, SyncControllerService.class);
        
        context.startService(startIntent);
    }
    
    /**
     * Reports low storage when IntentReceiver has already flagged it, or when
     * Utils.checkStorageSpace throws StorageLowException now. onActionSyncItems uses it to skip
     * syncing altogether.
     */
    public static boolean isStorageLow(Context context) {
        // The receiver flag is consulted first, so the storage check runs only when that flag is
        // false.
        boolean isStorageLow = IntentReceiver.mIsStorageLow;
        
        if (!isStorageLow) {
            try {
                Utils.checkStorageSpace();
            } catch (Exceptions.StorageLowException e) {
                // Writing to the event log can itself throw SQLiteFullException when storage is
                // full. It is swallowed so that the result is still true.
                try {
                    EasSettings.Eventlog.w(context, TAG, "storage is low");
                } catch (SQLiteFullException sf) {
                    // SQLiteFullEx expected
                }
                isStorageLow = true;
            }
        }
        
        return isStorageLow;
    }
    
    /**
     * Create a service thread, message loop, and WakeLock. The WakeLock is needed to ensure
     * that we process all of our work, even if an external trigger has released its own WakeLock.
     */
    @Override
    public void onCreate() {
        
        // A new instance starts with no deferred ping operation.
        mIdleOperation = OP_NULL;
        
        // Create and start thread backing the looper
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper can return its looper. From then on every
        // intent is handled one at a time, in arrival order, on this background-priority thread.
        thread.start();
        // Kept in a field so that onDestroy can quit it and handleMessage can tell whether the
        // service is shutting down.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        // WakeLock for the service (to catch untimely actions in progress)
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while queued work is handled, even if the
        // component that sent the intent has released its own WakeLock.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Without reference counting, the isHeld check in onStart plus a single release in
        // handleMessage always balance, however many intents arrive.
        mWakeLock.setReferenceCounted(false);
        
        // Create the commands manager.
        mCommandController = new CommandController(this);
    }
    
    /**
     * Destroy the message loop, WakeLock, and other resources.
     */
    @Override
    public void onDestroy() {
        
        // Signal the service looper to exit
        mServiceLooper.quit();
        // Cleared so that the idle-timer step in handleMessage, which tests for null, no longer
        // posts a stop message for a quitting looper.
        mServiceLooper = null;
        
        // Ensure any WakeLock is released
        if (mWakeLock.isHeld()) {
            // Released whether or not work is still queued, since the looper has just been told to
            // quit.
            mWakeLock.release();
        }
    }
    
    /**
     * Runs on the main thread for every startService call, including those made by start.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        
        // Without a configured account no work is queued and this start request is stopped at
        // once.
        if (!Account.exists(this)) {
            stopSelf(startId);
        } else {
            // The acquire and the hand-off share a lock with the release in handleMessage. A
            // release therefore cannot fall between this acquire and the moment the new message
            // becomes visible to hasMessages.
            synchronized (mWakeLock) {
                // Always acquire a WakeLock when commands come in
                if (!mWakeLock.isHeld()) {
                    // Acquired for every incoming intent and held until handleMessage finds the
                    // queue empty.
                    mWakeLock.acquire();
                }
                
                // Hand the intent over to the service thread
                if (mServiceHandler != null) {
                    // The message keeps what 0, which handleMessage treats as intent work. startId
                    // travels in arg1 so that the stop message armed later can call stopSelf with
                    // it.
                    Message msg = mServiceHandler.obtainMessage();
                    msg.arg1 = startId;
                    msg.obj = intent;
                    mServiceHandler.sendMessage(msg);
                } else {
                    EasSettings.Eventlog.e(this, TAG, "mServiceHandler is null");
                }
            }
        }
    }
    
    /**
     * Binding does not queue any work and does not take the WakeLock.
     */
    @Override
    public IBinder onBind(Intent intent) {
        
        // The same binder object is returned for every bind.
        return mBinder;
    }
    
    /**
     * Serialized input to the SyncControllerService.
     */
    private final class ServiceHandler extends Handler {
        
        /**
         * Bound to the HandlerThread's looper, so all handling runs off the main thread.
         */
        public ServiceHandler(Looper looper) {
            
            super(looper);
        }
        
        /**
         * Runs on the service thread. Each intent message dispatches one action and then, if no
         * further intent is queued, runs deferred ping work, arms the idle stop and releases the
         * WakeLock.
         */
        @Override
        public void handleMessage(Message msg) {
            
            // arg1 and obj are set by onStart for intent messages. For the stop message obj is
            // null, so action is null.
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            String action = (intent != null) ? intent.getAction() : null;
            // Checked once per message. Actions that need the server run only when this is true,
            // while the actions in the second chain run regardless.
            boolean hasConnectivity = Utils.isNetworkConnected(SyncControllerService.this);
            
            switch (msg.what) {
                // Stops only when no newer stop message is queued. Android's stopSelf(startId)
                // also has no effect if a start newer than startId has arrived, so a stop armed
                // before a later intent cannot end the service early.
                case MSG_ID_STOP_SERVICE:
                    // Finally, stop the service
                    if (!hasMessages(msg.what)) {
                        stopSelf(startId);
                    }
                    break;
                default:
                    // Connected-only actions. RUN_PENDING_REQUESTS and MEETING_RESPONSE first
                    // cancel any running ping and set OP_RESUME_PING, so the ping starts again
                    // once the queue drains.
                    if (hasConnectivity) {
                        if ("com.rentebex.sonyericsson.mail.intent.action.RUN_PENDING_REQUESTS".equals(action)) {
                            // Pending requests should be run before next ping
                            cancelPing(action);
                            // Runs synchronously, so pending commands complete before the deferred
                            // ping resume below is considered.
                            onActionRunPendingRequests(intent, startId);
                            mIdleOperation = OP_RESUME_PING;
                        } else if (Intents.Action.START_PING.equals(action)) {
                            // Only records the request. The ping starts once the queue is empty,
                            // so queued work finishes first; a later RUN_PENDING_REQUESTS in the
                            // same burst overwrites this with OP_RESUME_PING.
                            mIdleOperation = OP_START_PING;
                        } else if (Intents.Action.ABORT_PING.equals(action)) {
                            // Clearing the deferred operation first means that no queued start or
                            // resume brings the ping back after the abort.
                            mIdleOperation = OP_NULL;
                            onActionAbortPing(intent, startId);
                        } else if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS".equals(action)) {
                            // Runs the folder sync synchronously; its status is not broadcast from
                            // here.
                            onActionSyncFolderHierarchy(intent, startId);
                        } else if ("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSE".equals(action)) {
                            // Meeting responses should be run before next ping
                            cancelPing(action);
                            onActionMeetingResponse(intent, startId);
                            mIdleOperation = OP_RESUME_PING;
                        } else if ("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY".equals(action)) {
                            // Runs the device password job synchronously on the service thread and
                            // reports the outcome by broadcast.
                            onActionSendDevicePasswordRecovery(intent, startId);
                        } else if ("com.rentebex.sonyericsson.mail.intent.action.DOWNLOAD_UNC".equals(action)) {
                            // Only starts a background download thread, so this returns before the
                            // download ends.
                            onActionUNCDownload(intent);
                        }
                    }
                    
                    // This chain runs whether or not there is connectivity, after any connected
                    // action above.
                    if ("com.rentebex.sonyericsson.mail.intent.action.FULL_RESYNC".equals(action)) {
                        onActionFullResync(intent, startId);
                    } else if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS".equals(action)) {
                        // Requests syncs for the kinds and folders named in the intent; a
                        // low-storage state turns it into a notification instead.
                        onActionSyncItems(intent, startId);
                    } else if ("com.rentebex.sonyericsson.mail.intent.action.SEND_REQUEST_MEETING_MAIL".equals(action)) {
                        // Forces the sending type to 3 before onActionSendMail copies the extras,
                        // replacing any value sent by the caller. sendMailInstantly routes type 3
                        // to sendMeetingRequestMailInstantly.
                        intent.putExtra("SendingType", 3);
                        onActionSendMail(intent, startId);
                    } else if ("com.rentebex.sonyericsson.mail.intent.action.REMOVE_ACCOUNT".equals(action)) {
                        // Built with false and asked for remoteWipe(); only a false result leads
                        // to removeAccount here.
                        WrapProvisionSettings wps = new WrapProvisionSettings(SyncControllerService.this, false);
                        // Remove the account directly unless a remote wipe has been done
                        if (!wps.remoteWipe()) {
                            // removeAccount also removes every queued what-0 message, so intents
                            // still waiting behind this one are dropped.
                            removeAccount();
                        }
                    }
                    
                    // Handle any scheduled activities once no more work is queued
                    if (!hasMessages(0)) {
                        // Deferred ping work runs at most once per drained queue. The flag is
                        // cleared even when offline, so losing the connection drops a pending
                        // resume or start.
                        if (mIdleOperation == OP_RESUME_PING) {
                            if (hasConnectivity) {
                                resumePing("mResumePingOnExit");
                            }
                            mIdleOperation = OP_NULL;
                        } else if (mIdleOperation == OP_START_PING) {
                            if (hasConnectivity) {
                                // Runs here rather than on receipt so that a burst of intents ends
                                // with one ping start.
                                onActionStartPing();
                            }
                            mIdleOperation = OP_NULL;
                        }
                        
                        // Start an idle timer which when expired will stop the service
                        if (mServiceLooper != null) {
                            // Each drained queue arms a new stop message with the latest startId.
                            // Example: stops armed at 0 s and 5 s; the first finds the second
                            // still queued at 20 s and does nothing, and the second stops the
                            // service at 25 s unless more intents come in.
                            sendMessageDelayed(obtainMessage(MSG_ID_STOP_SERVICE, startId, 0), SERVICE_IDLE_TIME);
                        }
                        
                        // Release the WakeLock when all scheduled actions have been completed
                        synchronized (mWakeLock) {
                            // Checked again under the lock because onStart may have queued a new
                            // intent since the first check. In that case the lock stays held for
                            // that intent.
                            if (!hasMessages(0) && mWakeLock.isHeld()) {
                                mWakeLock.release();
                            }
                        }
                    }
                    // Deferred ping work and the idle-stop steps above run for intent messages
                    // only, never for a stop message.
                    break;
            }
        }
    }
    
    /**
     * @hide remove account from service.
     */
    public void removeAccount() {
        
        // Order matters: queued intents are dropped, then the engine, the ping and any ping
        // recovery are stopped, and only then are the account rows deleted. After that the trust
        // mode, the account notification and the last wakeup time are reset. Runs on the service
        // thread for REMOVE_ACCOUNT.
        EasSettings.Eventlog.i(this, TAG, "removeAccount invoked");
        
        // Pending requests should be removed
        mServiceHandler.removeMessages(0);
        
        // Ensure any scheduled activities are cancelled
        SyncEngineService.stop(this);
        
        // Ensure any scheduled ping requests are cancelled
        cancelPing("removeAccount");
        
        // Initialize trust manager using all SSL mode
        TrustManagerFactory.setUseAllSSL(this, false);
        
        // Remove the account data
        EmailProvider.Accounts.removeAccount(this, null);
        
        // Remove the UI notification
        Utils.notifiyAccount(this, false);
        
        // Delete account wakeup infos
        initLastWakeupTriggeredTime();
    }
    
    /**
     * Resets the shared static field in SyncEngineService to 0. performSyncWithWipeData writes the
     * same field directly.
     */
    private static void initLastWakeupTriggeredTime() {
        
        SyncEngineService.sLastWakeupTriggeredTime = 0;
    }
    
    /**
     * @hide send mail action.
     */
    private void onActionSendMail(Intent in, int startId) {
        
        // The new intent takes its action from the MailActionType extra, and standard Intent
        // extras are renamed into the keys saveToDraft reads. SendingType defaults to -1 and
        // Importance to 1 when the caller gave none.
        Intent intent = new Intent(in.getStringExtra("MailActionType"));
        intent.putExtra("To", in.getStringExtra(android.content.Intent.EXTRA_EMAIL));
        intent.putExtra("Cc", in.getStringExtra(android.content.Intent.EXTRA_CC));
        intent.putExtra("Bcc", in.getStringExtra(android.content.Intent.EXTRA_BCC));
        intent.putExtra("Subject", in.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        intent.putExtra("Body", in.getStringExtra(android.content.Intent.EXTRA_TEXT));
        intent.putExtra("SendingType", in.getIntExtra("SendingType", -1));
        intent.putExtra("Importance", in.getIntExtra("Importance", 1));
        
        // Meeting-request inline data and MIME type are passed on unchanged. The message is first
        // saved as a draft with -1L, then sendMail continues on its own thread, so this returns
        // before the mail goes out.
        String inlineMetaData = in.getStringExtra("InlineMetaData");
        String mimeType = in.getStringExtra("MimeType");
        intent.putExtra("InlineMetaData", inlineMetaData);
        intent.putExtra("MimeType", mimeType);
        
        // Save a local mail to the draft folder
        long messageRowId = EmailProvider.Messages.saveToDraft(this, intent, -1L);
        
        // Send or enqueue the new message.
        sendMail(this, messageRowId);
    }
    
    /**
     * @hide run pending requests.
     */
    private void onActionRunPendingRequests(Intent intent, int startId) {
        
        // -1 means every folder kind. A FolderKind extra limits processing to that single kind.
        int folderKind = -1;
        // Sum of the counts returned by processPendingCommands. Any positive total leads to one
        // sync-status notification.
        int purgeItems = 0;
        
        if (intent != null) {
            folderKind = intent.getIntExtra("FolderKind", -1);
        }
        // Executes pending requests
        boolean isNoteAble = false;
        // Both AccountNotReadyException and any RuntimeException from the check end the whole run
        // before any command is processed.
        try {
            isNoteAble = Utils.isNoteAble(this);
        } catch (Account.AccountNotReadyException e) {
            Log.e(TAG, "An account is not ready!!");
            return;
        } catch (RuntimeException re) {
            Log.e(TAG, "An account is not ready!!");
            return;
        }
        // A specific kind is processed alone. Kind 6 is skipped unless isNoteAble is true, both
        // here and in the all-kinds pass.
        if (folderKind != -1) {
            if (folderKind == 6) {
                if (isNoteAble) {
                    purgeItems = mCommandController
                            .processPendingCommands(folderKind);
                }
            } else {
                purgeItems = mCommandController
                        .processPendingCommands(folderKind);
            }
        } // All folder kinds
        else {
            // The all-kinds pass runs in the fixed order 2, 4, 3, 5 and then 6. Example: results
            // 1, 0, 2 and 0 give a total of 3 and one notification.
            purgeItems += mCommandController.processPendingCommands(2);
            purgeItems += mCommandController.processPendingCommands(4);
            purgeItems += mCommandController.processPendingCommands(3);
            purgeItems += mCommandController.processPendingCommands(5);
            if (isNoteAble) {
                purgeItems += mCommandController.processPendingCommands(6);
            }
        }
        
        // Notify the sync status when any pending command was processed
        if (purgeItems > 0) {
            Utils.notifySyncStatus(this);
        }
    }
    
    /**
     * Marks sync as failed for each enabled kind among 4, 3, 2, 5 and 6, then posts the
     * ENGINE_ALERT notification. Tapping it opens START_SYNC_UI with the HTTP status. The ping
     * exception handler calls it for a 403.
     */
    private void doSyncError(Context context, int httpStatusCode) {
        
        ContentResolver contentResolver = context.getContentResolver();
        int[] folderKinds = {
                4, 3, 2, 5, 6
        };
        
        // Kinds with sync disabled keep their status untouched.
        for (int folderKind : folderKinds) {
            // Update sync-status
            if (EasSettings.SyncSettings.isSyncEnabled(contentResolver, folderKind)) {
                EasSettings.SyncSettings.setSyncFailed(context, contentResolver, folderKind);
            }
        }
        
        Intent startSyncActivityIntent = new Intent();
        startSyncActivityIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SYNC_UI");
        startSyncActivityIntent.putExtra("HttpStatusCode", httpStatusCode);
        // NEW_TASK is needed because the activity is started from a service rather than an
        // activity. CLEAR_TOP brings an existing instance to the front instead of stacking a new
        // one.
        startSyncActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        CharSequence tickerText = context.getString(R.string.noti_sync_items_failed_title);
        long when = System.currentTimeMillis();
        
        // Uses the Notification constructor and setLatestEventInfo, matching the other
        // notifications in this service.
        Notification notification = new Notification(R.drawable.stat_notify_warning, tickerText, when);
        
        // Hide the notification after its selected
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        CharSequence contentTitle = context.getString(R.string.noti_sync_items_failed_title);
        
        Intent notificationIntent = startSyncActivityIntent;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        // Utils chooses the visible text from the status code, which here is the HTTP status from
        // the ping handler.
        String errMsg = Utils.getErrorMessage(context, httpStatusCode);
        CharSequence contentText = errMsg;
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        // Shares the ENGINE_ALERT id with other engine alerts, so a newer alert replaces this one.
        // performSyncWithWipeData cancels it.
        nm.notify(EasConstants.NotificationIds.ENGINE_ALERT, notification);
        
    }
    
    /**
     * @hide Begins the ping controller
     */
    private void onActionStartPing() {
        
        // Only one ping may run at a time, so a live ping is cancelled before the new job is
        // built.
        if (PingFoldersJob.isAlive()) {
            cancelPing("onActionStartPing");
        }
        
        // Captured for the anonymous handlers, which the job calls back when the ping ends.
        final SyncControllerService service = this;
        PingFoldersJob pingFolders = new PingFoldersJob(this, new EASCommandBase.ResponseHandler<RequestPing, ResponsePing>() {
            
            @Override
            public int process(RequestPing request, ResponsePing response) {
                
                // The PING_DONE broadcast below is sent before the response is read, so it always
                // carries 1. The value returned is replaced by the server's status, or -6 for a
                // null response.
                int status = 1;
                
                // Send a status broadcast
                Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.PING_DONE");
                statusIntent.putExtra("TryCount", PingFoldersJob.getFailureCount());
                statusIntent.putExtra("StatusCode", status);
                service.sendBroadcast(statusIntent);
                
                // Reports the ping as completed with success before the status handlers run, since
                // some of them call resumePing or run a folder sync.
                PingFoldersJob.complete(service, true);
                // A response that arrives after the account has been removed is only logged and
                // starts nothing.
                if (!Account.exists(service)) {
                    Log.w(TAG, "Ping response ignored - Account is not ready");
                } else if (response != null) {
                    StatusElement statusElement = response.getStatus();
                    // enumValue gives the number returned from process, while the element itself
                    // selects the handler below.
                    status = statusElement.enumValue();
                    EasSettings.Eventlog.i(service, PingFoldersJob.TAG, "Ping has finished - " + statusElement);
                    if (statusElement.equals(StatusElement.INTERVAL_EXPIRED)) {
                        // Status 1: The heartbeat interval expired without any
                        // changes in the monitored folders
                        onPingIntervalExpired(request, response);
                    } else if (statusElement.equals(StatusElement.CHANGES_OCCURRED)) {
                        // Status 2: One or more changes occurred in the
                        // monitored folders
                        onPingChangesOccurred(request, response);
                    } else if (statusElement.equals(StatusElement.NOT_ENOUGH_PARAMETER)) {
                        // Status 3: Not enough parameters were passed to the
                        // operation
                        onPingNotEnoughParameter(request, response);
                    } else if (statusElement.equals(StatusElement.REQUEST_ERROR)) {
                        // Status 4: Syntax error in the Ping request
                        onPingRequestError(request, response);
                    } else if (statusElement.equals(StatusElement.INTERVAL_OUT_OF_RANGE)) {
                        // Status 5: The heartbeat interval is invalid. (For
                        // example, the interval may be out of the allowed
                        // range of heartbeat value)
                        onPingIntervalOutOfRange(request, response);
                    } else if (statusElement.equals(StatusElement.TOO_MANY_FOLDERS)) {
                        // Status 6: There are too many folders to monitor. The
                        // request didn't contain a heartbeat interval and the
                        // server couldn't determine a valid heartbeat interval
                        // to use.
                        onPingTooManyFolders(request, response);
                    } else if (statusElement.equals(StatusElement.FOLDER_SYNC_REQUIRED)) {
                        // Status 7: The folder hierarchy has to be synchronized
                        onPingFolderSyncRequired(request, response);
                    } else if (statusElement.equals(StatusElement.ERROR_OCCURRED)) {
                        // Status 8: An error occurred on the server
                        onPingErrorOccurred(request, response);
                    } else {
                        // Any status not listed above stops the engine through onPingUnknown.
                        onPingUnknown(request, response);
                    }
                } else {
                    // -6 marks a null response. The ping is rescheduled as it would be after a
                    // normal finish.
                    status = -6;
                    EasSettings.Eventlog.e(service, PingFoldersJob.TAG, "Null Ping response...");
                    SyncControllerService.this.resumePing("pingFolders.ResponseHandler");
                }
                
                return status;
            }
        }, new EASCommandBase.ExceptionHandler<RequestPing>() {
            
            @Override
            public int process(RequestPing request, Exception exception) {
                
                // Stays 1 only when the account is gone or the ping was cancelled. Otherwise it
                // becomes an HTTP status or one of the negative transport codes below.
                int status = 1;
                
                // Reports the ping as completed without success before anything else, including
                // after a cancel.
                PingFoldersJob.complete(service, false);
                
                // When the account no longer exists, the failure is logged and no retry is
                // scheduled.
                if (!Account.exists(service)) {
                    EasSettings.Eventlog.w(service, TAG, "Ping exception response ignored - Account is not ready");
                } else if (!PingFoldersJob.isCanceled()) {
                    boolean isStop = false;
                    boolean isDecreaseHeartbeat = false;
                    // Empty default so that the contains checks below also work when the exception
                    // has no message.
                    String exceptionMessage = new String();
                    
                    if (exception.getMessage() != null) {
                        exceptionMessage = exception.getMessage();
                    }
                    
                    EasSettings.Eventlog.e(service, TAG, exception.toString());
                    // HTTP failures keep their status code: 403 stops the engine, 408 and 504
                    // shorten the heartbeat, and every other code is retried.
                    if (exception instanceof HttpResponseException) {
                        status = ((HttpResponseException) exception).getStatusCode();
                        switch (status) {
                            case HttpStatus.SC_FORBIDDEN:
                                isStop = true;
                                break;
                            case HttpStatus.SC_REQUEST_TIMEOUT:
                            case HttpStatus.SC_GATEWAY_TIMEOUT:
                                isDecreaseHeartbeat = true;
                                break;
                            default:
                                break;
                        }
                    } else if (exception instanceof SocketException) {
                        // Negative codes mark transport failures, and the order of the tests
                        // matters. SocketTimeoutException is an InterruptedIOException, and
                        // UnknownHostException, SSLException, MalformedURLException,
                        // ProtocolException and ClientProtocolException are all IOExceptions, so
                        // each must be tested before the general IOException.
                        status = -1;
                    } else if (exception instanceof SocketTimeoutException) {
                        status = -2;
                        isDecreaseHeartbeat = true;
                    } else if (exception instanceof InterruptedIOException) {
                        status = -12;
                        isDecreaseHeartbeat = true;
                    } else if (exception instanceof UnknownHostException) {
                        status = -3;
                    } else if (exception instanceof SSLException) {
                        status = -4;
                    } else if (exception instanceof PolicyException) {
                        status = -8;
                    } else if (exception instanceof MalformedURLException) {
                        status = -13;
                    } else if (exception instanceof ProtocolException) {
                        status = -14;
                    } else if (exception instanceof ClientProtocolException) {
                        status = -15;
                    } else if (exception instanceof IOException) {
                        status = -16;
                    } else if (exception instanceof EASClientException) {
                        // EASClientException and every other exception type share -999.
                        status = -999;
                    } else {
                        status = -999;
                    }
                    
                    // A connection reset by the peer overrides the status with -12 and shortens
                    // the heartbeat, whatever exception type carried it.
                    if (exceptionMessage.contains("reset by peer")) {
                        isDecreaseHeartbeat = true;
                        status = -12;
                    }
                    // Matches both capitalisations of 'Broken pipe' and sets the interval to 60.
                    // When the heartbeat is also being shortened, the decrease below starts from
                    // 60.
                    if (exceptionMessage.contains("roken pipe")) {
                        SyncEngineService.setPingInterval(service, 60);
                    }
                    
                    // Shorten the heartbeat interval after timeouts
                    if (isDecreaseHeartbeat) {
                        // Shortens the ping interval by SyncEngineService's own rule.
                        SyncEngineService.decreasePingInterval(service);
                    }
                    
                    // Set on every counted failure, before the retry decision below.
                    PingFoldersJob.setUseProxy(true);
                    
                    // Read before recoveryPing or resumePing runs, so the broadcast reports the
                    // count as it was when this failure was handled.
                    int failureCount = PingFoldersJob.getFailureCount();
                    EasSettings.Eventlog.w(service, PingFoldersJob.TAG, "Ping failed... status: " + status);
                    // Three outcomes: a 403 posts the sync-error notification and stops the
                    // engine. Once isFailureCountOver(true) holds, the job's recovery takes over.
                    // Otherwise the ping is simply rescheduled.
                    if (isStop) {
                        doSyncError(service, status);
                        SyncEngineService.stop(service);
                    } else if (PingFoldersJob.isFailureCountOver(true)) {
                        PingFoldersJob.recoveryPing(service);
                    } else {
                        SyncControllerService.this.resumePing("pingFolders.ExceptionHandler");
                    }
                    
                    // Send a status broadcast
                    Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.PING_FAILED");
                    // PING_FAILED carries the failure count and the mapped status, e.g. -2 for a
                    // socket timeout.
                    statusIntent.putExtra("TryCount", failureCount);
                    statusIntent.putExtra("StatusCode", status);
                    service.sendBroadcast(statusIntent);
                }
                
                return status;
            }
        });
        
        // The start result is broadcast as PING_STARTED and then decides what happens next. 1
        // means the ping is running, 2 is a skipped ping, and any other value is a failed start.
        if (pingFolders != null) {
            int status = pingFolders.start();
            
            // Send a status broadcast
            Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.PING_STARTED");
            statusIntent.putExtra("TryCount", PingFoldersJob.getFailureCount());
            statusIntent.putExtra("StatusCode", status);
            sendBroadcast(statusIntent);
            
            switch (status) {
                case 1:
                    break;
                case 2:
                    EasSettings.Eventlog.w(this, TAG, "Ping skipped...");
                    break;
                default:
                    // A failed start is retried through resumePing until isFailureCountOver(true)
                    // holds, after which it is only logged at error level.
                    if (PingFoldersJob.isFailureCountOver(true)) {
                        EasSettings.Eventlog.e(this, PingFoldersJob.TAG, "Ping failed... status: " + status);
                    } else {
                        EasSettings.Eventlog.w(this, PingFoldersJob.TAG, "Ping failed... status: " + status);
                        resumePing("pingFolders");
                    }
                    break;
            }
        }
        
        // Start scheduling a Direct Push service
        if (!PingFoldersJob.isFailureCountOver(false)) {
            // Asks SyncEngineService to schedule Direct Push after every start attempt, whatever
            // its status, unless the failure-count check with false reports the limit passed.
            SyncEngineService.start(this, "com.rentebex.sonyericsson.mail.intent.action.SCHEDULE_DIRECT_PUSH");
        }
    }
    
    /**
     * The intent action is used only as the cancel reason. handleMessage has already cleared
     * mIdleOperation, so the ping is not restarted when the queue drains.
     */
    private void onActionAbortPing(Intent intent, int startId) {
        
        cancelPing(intent.getAction());
    }
    
    /**
     * Turns a SYNC_ITEMS intent into Sync-Items requests through requestSyncItems. It needs enough
     * storage and an account, and it is also called directly by performSyncWithWipeData.
     */
    private void onActionSyncItems(Intent intent, int startId) {
        
        // Check the storage space
        if (isStorageLow(this)) {
            // When storage is low no sync is requested at all; only the user notification is
            // posted.
            Utils.notifyStorageLow(this);
        } else {
            // A FolderKind of -1 requests every enabled kind. Otherwise FolderRowIds, or a single
            // FolderRowId, narrows the request to those folders, and with neither all sync folders
            // of the kind are requested.
            int folderKind = intent.getIntExtra("FolderKind", -1);
            long[] folderRowIds = intent.getLongArrayExtra("FolderRowIds");
            boolean runImmediately = intent.getBooleanExtra("RunImmediately", false);
            ContentResolver cr = getContentResolver();
            
            if (runImmediately) {
                // When RunImmediately is set, runnable sync is enabled in SyncEngineService before
                // any request is enqueued. The flag is also passed on with each request.
                SyncEngineService.enableRunnableSync();
            }
            
            boolean isNoteAble = false;
            // Either exception from the check abandons the request before anything is enqueued.
            try {
                isNoteAble = Utils.isNoteAble(this);
            } catch (Account.AccountNotReadyException e) {
                Log.e(TAG, "An account is not ready!!");
                return;
            } catch (RuntimeException re) {
                Log.e(TAG, "An account is not ready!!");
                return;
            }
            if (folderKind == -1) {
                int[] allFolderKinds = {
                        2, 4, 3, 5, 6
                };
                // Each kind is requested only if sync is enabled for it, and kind 6 additionally
                // needs isNoteAble. The order is 2, 4, 3, 5, 6.
                for (int fKind : allFolderKinds) {
                    if (EasSettings.SyncSettings.isSyncEnabled(cr, fKind)) {
                        // For kind 3 the raw contacts of the default account's address are synced
                        // first. If the account is not ready, this kind is skipped and the loop
                        // goes on.
                        if (fKind == 3) {
                            try {
                                String userName = Account.getDefault(this).getString("email_address");
                                android.accounts.Account localAccount = new android.accounts.Account(userName,
                                        "com.rentebex.sonyericsson.mail");
                                if (localAccount == null) {
                                    continue;
                                }
                                BuildInContactSyncManager.syncRawContacts(this, userName);
                            } catch (Account.AccountNotReadyException e) {
                                continue;
                            }
                        }
                        if (fKind == 6) {
                            if (isNoteAble) {
                                requestSyncItems(fKind, null, runImmediately);
                            }
                        } else {
                            requestSyncItems(fKind, null, runImmediately);
                        }
                    }
                }
            } else {
                // Kind 6 follows the same steps as the branch below, but nothing happens at all
                // unless isNoteAble is true.
                if (folderKind == 6) {
                    if (isNoteAble) {
                        if (folderRowIds == null) {
                            // The single FolderRowId extra is used only when no array was given. A
                            // value of -1 leaves the array null, which means all sync folders of
                            // the kind.
                            long folderRowId = intent.getLongExtra("FolderRowId", -1);
                            if (folderRowId != -1) {
                                folderRowIds = new long[] {
                                    folderRowId
                                };
                            }
                        }
                        if (folderRowIds == null) {
                            // Sync must be enabled for the kind even when specific folders are
                            // named.
                            if (EasSettings.SyncSettings.isSyncEnabled(cr, folderKind)) {
                                requestSyncItems(folderKind, null, runImmediately);
                            }
                        } else {
                            Assert.assertTrue(folderKind != -1);
                            if (EasSettings.SyncSettings.isSyncEnabled(cr, folderKind)) {
                                requestSyncItems(folderKind, folderRowIds, runImmediately);
                            }
                        }
                    }
                } else {
                    // Same fallback as for kind 6: an array first, then the single row id, then
                    // all folders of the kind.
                    if (folderRowIds == null) {
                        long folderRowId = intent.getLongExtra("FolderRowId", -1);
                        if (folderRowId != -1) {
                            folderRowIds = new long[] {
                                folderRowId
                            };
                        }
                    }
                    if (folderRowIds == null) {
                        if (EasSettings.SyncSettings.isSyncEnabled(cr, folderKind)) {
                            requestSyncItems(folderKind, null, runImmediately);
                        }
                    } else {
                        Assert.assertTrue(folderKind != -1);
                        if (EasSettings.SyncSettings.isSyncEnabled(cr, folderKind)) {
                            requestSyncItems(folderKind, folderRowIds, runImmediately);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs the folder-hierarchy sync and its recovery on the service thread; the resulting status
     * is discarded.
     */
    private void onActionSyncFolderHierarchy(Intent intent, int startId) {
        
        syncFolderHierarchyInstantly(this);
    }
    
    /**
     * Handles SEND_RECOVERY by setting a freshly generated password on the server and keeping it
     * locally only after success. Every path that reaches the end sends one broadcast with the job
     * status, or 0 when recovery is disabled.
     */
    private void onActionSendDevicePasswordRecovery(Intent intent, int startId) {
        
        PolicyPreferences pref = PolicyPreferences.getDefault(this);
        PolicyPreferences.PolicyProperty policy = pref.getAccoutPolicy();
        
        // Starts as the fail action and is switched to SEND_RECOVERY_DONE only when the job
        // returns 1.
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_FAIL");
        
        int statusCode = 0;
        // With recovery disabled no job runs, and SEND_RECOVERY_FAIL goes out with StatusCode 0.
        if (policy.recoveryEnable) {
            String newPassword = randomPassword();
            // An empty password ends the call without any broadcast.
            if (TextUtils.isEmpty(newPassword)) {
                return;
            }
            
            SetDevicePasswordJob setDevicePasswordJob = new SetDevicePasswordJob(
                    this, newPassword);
            if (setDevicePasswordJob != null) {
                // The password is sent to the server first and saved in the policy preferences
                // only after the job returns 1, so a failed set leaves the stored password
                // unchanged.
                statusCode = setDevicePasswordJob.run();
                if (statusCode == 1) {
                    if (!TextUtils.isEmpty(newPassword)) {
                        pref.setPassword(newPassword);
                    }
                    statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_DONE");
                }
            }
        }
        statusIntent.putExtra("StatusCode", statusCode);
        sendBroadcast(statusIntent);
    }
    
    /**
     * Draws random values and keeps those in the digit and letter ranges until six characters are
     * collected.
     */
    private String randomPassword() {
        
        // Six random alphanumeric characters
        StringBuilder sb = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        // i grows only when a draw is kept, so the loop ends after exactly six accepted
        // characters. Example: a draw of 0x41 is kept as 'A', while 0x3a matches no range and is
        // drawn again.
        for (int i = 0; i < 6;) {
            int n = rnd.nextInt(0x7a);
            if ((0x30 <= n && n <= 0x39) || (0x41 <= n && n <= 0x5a)
                    || (0x61 <= n && n <= 0x7a)) {
                sb.append((char)n);
                i++;
            }
        }
        return sb.toString();
    }
    
    /**
     * Resolves and downloads a UNC file for a message on a background thread. The result is
     * reported by broadcast, by notification and on the UNC row.
     */
    private void onActionUNCDownload(Intent intent) {
        
        if (intent != null) {
            // Ids default to -1 and strings to null. A missing path or a negative message id makes
            // the call do nothing.
            long messageRowId = intent.getLongExtra("DownloadUncMailID", -1L);
            long attachmentRowId = intent.getLongExtra("DownloadUncItemID", -1L);
            final String path = intent.getStringExtra("DownloadUncPath");
            final String username = intent.getStringExtra("DownloadUncUserName");
            final String password = intent.getStringExtra("DownloadUncPassword");
            
            if (!TextUtils.isEmpty(path) && messageRowId >= 0) {
                Uri uncUri = Uri.parse(path);
                // The last path segment becomes the file name recorded on a new UNC row.
                String fileName = uncUri.getLastPathSegment();
                
                // With no attachment id a new UNC row is added for the message and its id is used.
                // An existing id has its row updated through updateFetchUNCfile before the
                // download.
                if (attachmentRowId < 0) {
                    attachmentRowId = EasSettings.UNCManager.addNewUNC(this, messageRowId, path, fileName);
                } else {
                    // Update the local UNC path
                    EasSettings.UNCManager.updateFetchUNCfile(this, attachmentRowId, null,
                            null, -1, 1, -1);
                }
                
                // Download a specified attachment.
                if (attachmentRowId >= 0) {
                    // Send a status broadcast
                    Intent intentBroadcast = new Intent();
                    // The download runs only when the row id is not negative, which also covers
                    // the id returned by addNewUNC.
                    intentBroadcast.setAction("com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_STARTED");
                    sendBroadcast(intentBroadcast);
                    
                    final SearchUNCJob searchUNCJob = new SearchUNCJob(this, attachmentRowId, path, 99);
                    final long itemId = attachmentRowId;
                    // The search and fetch run on their own low-priority thread, leaving the
                    // service thread free for other intents. The credentials are captured as final
                    // locals.
                    Thread downThread = new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            boolean isAuthenticationRequested = false;
                            
                            // The first search runs without credentials. Status 5 leads to one
                            // more search with the intent's user name and password, and those
                            // credentials are then used for the fetch as well.
                            int statusCode = searchUNCJob.run();
                            if (statusCode == 5) {
                                isAuthenticationRequested = true;
                                searchUNCJob.setUserData(username, password);
                                statusCode = searchUNCJob.run();
                            }
                            // The fetch runs only after a search returned 1; otherwise the search
                            // status is the final result.
                            if (statusCode == 1) {
                                FetchUNCJob fetchUNCJob = (isAuthenticationRequested) ? new FetchUNCJob(
                                        SyncControllerService.this, itemId, path, username, password)
                                        : new FetchUNCJob(SyncControllerService.this, itemId, path, null, null);
                                if (fetchUNCJob != null) {
                                    statusCode = fetchUNCJob.run();
                                }
                            }
                            
                            String action;
                            String text;
                            int notificationId;
                            
                            // Success and failure use different notification ids, 1001 and 1002.
                            // The id is cancelled before posting, so each kind shows only its
                            // latest result.
                            if (statusCode == 1) {
                                action = "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_DONE";
                                text = getString(R.string.download_done_toast_message);
                                notificationId = 1001;
                            } else {
                                // Status 5 after the retry gives ACCESS_DENIED and any other
                                // failure DOWN_UNC_FAILED. Both record the status on the UNC row.
                                if (statusCode == 5) {
                                    action = "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_ACCESS_DENIED";
                                } else {
                                    action = "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_FAILED";
                                }
                                notificationId = 1002;
                                text = getString(R.string.download_failed_toast_message);
                                EasSettings.UNCManager.updateFetchUNCfile(SyncControllerService.this,
                                        itemId, null, null, -1, 3, statusCode);
                            }
                            
                            // Send a status broadcast
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.putExtra("StatusCode", statusCode);
                            sendBroadcast(intentBroadcast.setAction(action));
                            
                            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(notificationId);
                            
                            CharSequence tickerText = getString(R.string.app_name);
                            long when = System.currentTimeMillis();
                            
                            Notification notification = new Notification(R.drawable.stat_notify_download_complete, tickerText,
                                    when);
                            // Tapping either notification opens UNCDownloadManagerActivity.
                            Intent intent = new Intent(SyncControllerService.this, UNCDownloadManagerActivity.class);
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            CharSequence contentTitle = getString(R.string.app_name);
                            CharSequence contentText = text;
                            PendingIntent contentIntent = PendingIntent.getActivity(SyncControllerService.this, 0, intent, 0);
                            
                            notification.setLatestEventInfo(SyncControllerService.this, contentTitle, contentText, contentIntent);
                            nm.notify(notificationId, notification);
                        }
                    });
                    downThread.setPriority(Thread.MIN_PRIORITY);
                    downThread.start();
                }
            }
        }
    }
    
    /**
     * @hide Sends a new message.
     * @param context the context
     * @param messageRowId the ROWID of the message to send.
     */
    public static void sendMail(final Context context, final long messageRowId) {
        // All work runs on a new thread, and the caller gets no result. The outcome is reported
        // through the SEND_MAIL broadcasts, or the mail is queued as a send-mail command.
        new Thread(new Runnable() {
            
            public void run() {
                ContentResolver cr = context.getContentResolver();
                Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, messageRowId);
                // Reads the compose fields of the saved draft. If the row is missing, moveToFirst
                // fails and nothing is saved, sent or queued.
                Cursor c = cr.query(messageUri, new String[] {
                        "to_message",
                        "cc",
                        "bcc",
                        "subject",
                        "body",
                        "importance",
                }, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // Gathers the extra message properties that saveLocalMail needs next
                            // to the compose fields.
                            int sendingType = EmailProvider.Messages.getSendingType(
                                    context, messageRowId);
                            long originalItemRowId = EmailProvider.Messages
                                    .getOriginalItemRid(context, messageRowId);
                            ContentValues[] attachments = EmailProvider.Messages
                                    .getAttachments(context, messageRowId);
                            boolean readReportRequested = EmailProvider.Messages
                                    .isReadReportRequired(context, messageRowId);
                            // Get the related meeting request MIME data
                            ContentValues inlineMime = EmailProvider.Messages
                                    .getRelateMeetingRequestData(context, messageRowId);
                            int smimeType = EmailProvider.Messages.getSMimeType(
                                    context, messageRowId);
                            int numCerts = EmailProvider.Messages
                                    .getRecipientCertsCount(context, messageRowId);

                            String inlineMetaData = null;
                            String mimeType = null;

                            // Inline meeting data is optional; without it both values stay null.
                            if (inlineMime != null) {
                                inlineMetaData = inlineMime.getAsString("inline_meta_data");
                                mimeType = inlineMime.getAsString("mimeType");
                            }

                            // Saves the message with the outbox folder id under the same row id
                            // before any send is tried.
                            EmailProvider.Messages
                                    .saveLocalMail(
                                            context,
                                            EmailProvider.Folders
                                                    .getOutboxFolderId(cr),
                                            messageRowId,
                                            sendingType, originalItemRowId, c
                                                    .getString(0),
                                            c.getString(1), c.getString(2),
                                            c.getString(3),
                                            c.getString(4), attachments,
                                            readReportRequested, c.getInt(5),
                                            -1L, inlineMetaData,
                                            mimeType, smimeType, numCerts);

                            // When offline or provision-locked, the send is only enqueued as a
                            // command for later.
                            if (!Utils.isNetworkConnected(context)) {
                                CommandController.enqueueSendMail(context,
                                        messageRowId);
                            } else {

                                if (Utils.isProvisionLock(context)) {
                                    // Enqueue the send-mail command request.
                                    CommandController.enqueueSendMail(context,
                                            messageRowId);
                                } else {
                                    //
                                    // Send the new message.
                                    //

                                    // Send a status broadcast
                                    Intent statusIntent = new Intent();
                                    // STARTED is sent with StatusCode 1, and the same intent is
                                    // then reused for DONE or FAILED with the job's status.
                                    statusIntent.putExtra("StatusCode", 1);
                                    context.sendBroadcast(statusIntent
                                            .setAction("com.rentebex.sonyericsson.mail.intent.action.SEND_MAIL_STARTED"));

                                    // A synchronous send on this thread; 1 means sent.
                                    int status = sendMailInstantly(context, messageRowId);

                                    statusIntent.putExtra("StatusCode", status);
                                    if (status == 1) {
                                        context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEND_MAIL_DONE"));

                                        // After a successful send the local row is deleted and
                                        // draft and outbox listeners are told of the change.
                                        cr.delete(EasEmail.Messages.CONTENT_URI, "_id=" + messageRowId, null);
                                        Utils.sendItemChangesOccurredOnDraftOrOutbox(context);
                                    } else {
                                        context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEND_MAIL_FAILED"));

                                        // For sending types 1 and 2 a 500 is final: the user is
                                        // notified and nothing is queued. Every other failure is
                                        // enqueued for a retry, e.g. type 0 with a 500.
                                        if ((sendingType == 1 || sendingType == 2)
                                                && (status == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
                                            EasSettings.Eventlog.e(context, TAG, "SendMail failed..." + status);
                                            Utils.notifyMessage(context, context.getString(R.string.noti_sending_failed_title),
                                                    Utils.getErrorMessage(context, status));
                                        } else {
                                            // Otherwise, enqueue the send-mail command request.
                                            CommandController.enqueueSendMail(context, messageRowId);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception is logged and the send-mail command enqueued for a later
                        // retry. The finally block still closes the cursor.
                        Log.e(TAG, "Unknown exceptions");
                        CommandController.enqueueSendMail(context, messageRowId);
                    } finally {
                        c.close();
                    }
                }
            }
            
        }).start();
    }
    
    /**
     * Fetches one item synchronously and reports the FETCH_ITEM broadcasts; requestFetchItem
     * enqueues fetches instead.
     */
    @Deprecated
    private void onActionFetchItem(Intent intent, int startId) {
        
        // Both extras are required; if either is -1 the call returns before any broadcast.
        int folderKind = intent.getIntExtra("FolderKind", -1);
        long itemRowId = intent.getLongExtra("ItemRowId", -1);
        if (folderKind == -1 || itemRowId == -1) {
            return;
        }
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED");
        statusIntent.putExtra("ItemRowId", itemRowId);
        sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        // The job runs on the calling thread and blocks until it ends.
        int status = new FetchItemsJob(this, folderKind, new long[] {
            itemRowId
        }).run();
        
        statusIntent.putExtra("StatusCode", status);
        if (status == 1) {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE"));
        } else {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED"));
        }
    }
    
    /**
     * Downloads one attachment synchronously with GET_ATTACHMENT broadcasts;
     * requestFetchAttachment does the same on its own thread.
     */
    @Deprecated
    private void onActionFetchAttachment(Intent intent, int startId) {
        
        long attachmentRowId = intent.getLongExtra("AttachmentRowId", -1);
        if (attachmentRowId == -1) {
            return;
        }
        
        // A one-element array, so the loop below runs once for the given id.
        long[] attachmentRowIds = {
            attachmentRowId
        };
        
        // Download specified attachments.
        for (long attRowId : attachmentRowIds) {
            
            // Send a status broadcast
            Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED");
            statusIntent.putExtra("AttachmentRowId", attRowId);
            sendBroadcast(statusIntent.putExtra("StatusCode", 1));
            
            int status = new FetchAttachmentJob(this, attRowId).run();
            
            statusIntent.putExtra("StatusCode", status);
            if (status == 1) {
                sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE"));
            } else {
                sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED"));
            }
        }
    }

    /**
     * Schedules one mail sync through DelaySyncMailReceiver 10 seconds from now. requestBodyItems
     * and requestReadItems call it after marking rows dirty.
     */
    public static void requestMailSyncDealyed(Context context) {

        Intent intent = new Intent(context, DelaySyncMailReceiver.class);
        // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent, and with it any alarm still
        // waiting on it. Example: calls at 0 s and 4 s give one broadcast at about 14 s.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        int afterSec = 10;
        Log.i(TAG, "After " + afterSec + " sec will sync.");
        // RTC_WAKEUP fires even while the device sleeps. The trigger is the wall-clock time plus
        // 10 000 ms.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * afterSec, pendingintent);
    }

    /**
     * Sets the temporary read value locally with sync_dirty 0 and schedules no sync, unlike
     * requestReadItems, which sets 1 and schedules one.
     */
    public static void requestTempReadItemsDontSyncOnServer(Context context, long[] itemRowIds, boolean isRead) {

        // A null or empty array writes nothing and sends no broadcast.
        if (itemRowIds == null || itemRowIds.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The ids are written inline into the selection, so no selection arguments are passed.
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, itemRowIds);
        sb.append(")");

        ContentValues itemValues = new ContentValues();
        itemValues.put("sync_dirty", 0);
        // 2 is stored for read and 0 for unread.
        itemValues.put("read", isRead ? 2 : 0);
        context.getContentResolver().update(EasEmail.Messages.CONTENT_URI, itemValues, sb.toString(), null);
        // Update widget
        Intent intent = new Intent();
        // Every update is followed by the widget refresh broadcast and notifiyLastEmail, as in the
        // other row helpers below.
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        context.sendBroadcast(intent);
        Utils.notifiyLastEmail(context, 2);
    }

    /**
     * Same as the temporary variant, except that read is stored as 1 instead of 2.
     */
    public static void requestReadItemsDontSyncOnServer(Context context, long[] itemRowIds, boolean isRead) {

        if (itemRowIds == null || itemRowIds.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, itemRowIds);
        sb.append(")");
        ContentValues itemValues = new ContentValues();
        itemValues.put("sync_dirty", 0);
        itemValues.put("read", isRead ? 1 : 0);
        context.getContentResolver().update(EasEmail.Messages.CONTENT_URI, itemValues, sb.toString(), null);
        // Update widget
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        context.sendBroadcast(intent);
        Utils.notifiyLastEmail(context, 2);
    }

    /**
     * Writes the same body to every listed row and marks them dirty. The change reaches the server
     * through the delayed sync requested at the end.
     */
    public static void requestBodyItems(Context context, long[] itemRowIds, String body) {

        if (itemRowIds == null || itemRowIds.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, itemRowIds);
        sb.append(")");

        ContentValues itemValues = new ContentValues();
        // sync_dirty 1 flags the rows for upload; requestMailSyncDealyed schedules the sync 10
        // seconds later.
        itemValues.put("sync_dirty", 1);
        itemValues.put("body", body);
        context.getContentResolver().update(EasEmail.Messages.CONTENT_URI, itemValues, sb.toString(), null);

        // Update widget
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        context.sendBroadcast(intent);
        Utils.notifiyLastEmail(context, 2);
        requestMailSyncDealyed(context);
    }

    /**
     * Shared by requestTempReadItems and requestReadItems. It marks the rows dirty and schedules a
     * delayed sync after updating the widget.
     */
    private static void requestReadItems(Context context, long[] itemRowIds, boolean isRead, boolean isTemp) {

        if (itemRowIds == null || itemRowIds.length <= 0) {
            return;
        }
        // read becomes 2 for a temporary read, 1 for a normal read and 0 for unread. Example:
        // isRead true and isTemp true stores 2.
        int markAsReadBit = isTemp ? 2 : 1;
        StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, itemRowIds);
        sb.append(")");
        ContentValues itemValues = new ContentValues();
        itemValues.put("sync_dirty", 1);
        itemValues.put("read", isRead ? markAsReadBit : 0);
        context.getContentResolver().update(EasEmail.Messages.CONTENT_URI, itemValues, sb.toString(), null);

        // Update widget
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        context.sendBroadcast(intent);
        Utils.notifiyLastEmail(context, 2);
        requestMailSyncDealyed(context);
    }

    public static void requestTempReadItems(Context context, long[] itemRowIds, boolean isRead) {

        requestReadItems(context, itemRowIds, isRead, true);
    }

    public static void requestReadItems(Context context, long[] itemRowIds, boolean isRead) {

        requestReadItems(context, itemRowIds, isRead, false);
    }

    /**
     * A null or empty list enqueues nothing, but the last-email notification still runs.
     */
    public static void requestMoveItems(Context context, long[] itemRowIds, long dstFolderRowId) {

        if (itemRowIds != null && itemRowIds.length > 0) {
            // Enqueue Move-Items command request.
            CommandController.enqueueMoveItems(context, 2, itemRowIds,
                    dstFolderRowId);
        }
        
        Utils.notifiyLastEmail(context, 2);
    }
    
    /**
     * 1.@hide Fetches the reference item.<br>
     * 2.@hide Enqueues the Fetch-Items command request.
     * @param context the context
     * @param itemRowId the ROWID of a message to fetch.
     * @param isMime "true" if a MIME request is required.
     */
    public static void requestFetchItem(Context context, long itemRowId,
            boolean isMime, boolean runImmediately) {
        try {
            // AccountNotReadyException from any step is logged and nothing is queued.
            Account account = Account.getDefault(context);

            String[] projection = new String[] {
                    "body_truncated",
                    "body_type",
                    "native_body_type",
                    "message_type",
                    "smime_flags"
            };

            ContentValues cv = EmailProvider.Messages.fetchInfo(
                    context.getContentResolver(), projection, itemRowId);
            // An unknown row gives no request at all.
            if (cv != null) {
                EASVersion easVersion = account.getProtocolVersion();

                boolean isBodyTruncated = cv.getAsInteger(
                        "body_truncated").intValue() != 0;
                int bodyType = cv.getAsInteger("body_type");
                int messageType = cv.getAsInteger("message_type");
                int smimeFlags = cv.getAsInteger("smime_flags");
                boolean isSMIME = Utils.isAbleToFetchSMIME(messageType,
                        smimeFlags);

                //
                // Enqueue Fetch-Items command request.
                //
                if (easVersion.compareTo(EASVersion.EAS_12_0) < 0) {
                    if (isSMIME) {
                        CommandController.enqueueSMIMEFetchItems(context,
                                2,
                                new long[] {
                                    itemRowId
                                }, runImmediately);
                    } else {
                        boolean isAlwaysPost = account.getBoolean("always_get_email_with_html");
                        if (isMime || isAlwaysPost) {
                            CommandController.enqueueMimeFetchItems(context,
                                    2,
                                    new long[] {
                                        itemRowId
                                    }, runImmediately);
                        } else {
                            if (isBodyTruncated) {
                                CommandController.enqueueFetchItems(context,
                                        2,
                                        new long[] {
                                            itemRowId
                                        }, runImmediately);
                            }
                        }
                    }
                } else {
                    // From 12.0 on, S/MIME items use the S/MIME fetch. A truncated body or
                    // body_type 1 gets a plain fetch, and any other item gets only its inline
                    // attachments.
                    if (isSMIME) {
                        CommandController.enqueueSMIMEFetchItems(context,
                                2,
                                new long[] {
                                    itemRowId
                                }, runImmediately);
                    } else if (isBodyTruncated
                            || (bodyType == 1 && easVersion
                                    .compareTo(EASVersion.EAS_12_0) >= 0)) {
                        CommandController.enqueueFetchItems(context,
                                2,
                                new long[] {
                                    itemRowId
                                }, runImmediately);
                    } else {
                        requestFetchInlineAttachments(context, itemRowId,
                                runImmediately);
                    }
                }
            }
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(context, TAG, e.toString());
        }
    }
    
    /**
     * @hide Enqueues Fetch-Inline-Attachments command request.
     * @param context the context
     * @param itemRowId the ROWID of a message to fetch inline attachments.
     */
    public static void requestFetchInlineAttachments(Context context,
            long itemRowId, boolean runImmediately) {
        
        // Each call enqueues one item, passing runImmediately through.
        CommandController.enqueueFetchInlineAttachments(context, 2,
                new long[] {
                    itemRowId
                }, runImmediately);
    }
    
    /**
     * @hide Withdraws the requested Fetch-Items command.
     * @param context the context
     * @param itemRowId the ROWID of the message to be withdrawn.
     */
    public static boolean withdrawFetchItem(Context context, long itemRowId) {
        
        // Deletes only queued commands for this item whose sync_mark is 0, across command codes
        // 100, 701, 900 and 800. Returns true if at least one row was removed.
        int cntDeleted = context.getContentResolver().delete(EasUtils.getCommandsUri(2),
                "command IN (100, 701, 900, 800) AND item_rowid=" + itemRowId + " AND sync_mark=0", null);
        
        return cntDeleted > 0;
    }
    
    /**
     * @hide Withdraws the requested Fetch-Inline-Attachments command.
     * @param context the context
     * @param itemRowId the ROWID of the message whose inline attachments are
     *            being withdrawn.
     */
    public static boolean withdrawFetchInlineAttachments(Context context, long itemRowId) {
        
        // Removes only code 701. withdrawFetchItem removes it together with the other codes.
        int cntDeleted = context.getContentResolver().delete(EasUtils.getCommandsUri(2),
                "command=701 AND item_rowid=" + itemRowId + " AND sync_mark=0", null);
        
        return cntDeleted > 0;
    }

    /**
     * Takes boxed Long ids, unlike the long[] helpers. It marks the rows dirty but sends no widget
     * update and schedules no sync.
     */
    public static void requestUpdateItems(Context context, Long[] itemRowIds) {

        if (itemRowIds == null || itemRowIds.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, itemRowIds);
        sb.append(")");
        ContentValues itemValues = new ContentValues();
        itemValues.put("sync_dirty", 1);
        context.getContentResolver().update(EasEmail.Messages.CONTENT_URI, itemValues, sb.toString(), null);
    }
    
    /**
     * Returns -100 when no SD card is mounted and -104 when space is short. Otherwise it returns
     * 1, or the status of the first attachment job that does not return 1.
     */
    static int fetchInlineAttachments(Context context, long itemRowId) {
        
        ContentResolver cr = context.getContentResolver();
        int status = 1;
        boolean isSdCardMounted = Utils.isSdCardMounted();
        
        if (isSdCardMounted) {
            
            long used = EmailProvider.Attachments.getInlineImageAttachmentFilesSize(cr, itemRowId);
            long freeSize = Utility.getFreeExternalStorageSpace();
            // Keep at least 1 MB free besides the attachments
            if (freeSize <= 1048576L + used) {
                // At least 1048576 plus the attachments' size must be free. Example: 3 MB of
                // inline attachments need more than 4 MB free, and exactly 4 MB returns -104.
                return -104;
            }
            
            long[] attachmentRowIds = EmailProvider.Attachments.getInlineImageAttachmentRids(cr, itemRowId);
            if (attachmentRowIds != null && attachmentRowIds.length > 0) {
                // Downloads stop at the first status other than 1. An item with no inline
                // attachments returns 1.
                for (long attachmentRowId : attachmentRowIds) {
                    
                    status = new FetchAttachmentJob(context, attachmentRowId).run();
                    if (status != 1) {
                        break;
                    }
                }
            }
        } else {
            status = -100;
        }
        
        return status;
    }
    
    /**
     * Starts the download on a low-priority thread and returns the job at once. Progress comes
     * through GET_ATTACHMENT broadcasts carrying AttachmentRowId.
     */
    public static FetchAttachmentJob requestFetchAttachment(final Context context, final long attachmentRowId) {
        
        // Built before the thread starts, so the returned object is the same one the thread runs.
        final FetchAttachmentJob fetchAttachmentJob = new FetchAttachmentJob(context, attachmentRowId);
        
        Thread downloadThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED");
                statusIntent.putExtra("AttachmentRowId", attachmentRowId);
                context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
                
                // Blocks only the download thread; DONE is sent for 1 and FAILED for any other
                // status.
                int status = fetchAttachmentJob.run();
                
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED"));
                }
            }
        });
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        downloadThread.start();

        return fetchAttachmentJob;
    }

    /**
     * Downloads the signed MIME of a mail on a low-priority thread and returns the job at once.
     * Results come through GET_SIGN_MIME broadcasts carrying ItemId.
     */
    public static FetchMailSignJob requestFetchSignature(final Context context,
            final long mailRowId) {
        // The output file name comes from NativeSMIME.makeFileName for the row id.
        final FetchMailSignJob fetchMailSignJob = new FetchMailSignJob(context,
                mailRowId, NativeSMIME.makeFileName(mailRowId));
        Thread downThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_STARTED");
                intent.putExtra("ItemId", mailRowId);
                context.sendBroadcast(intent
                        .putExtra("StatusCode", 1));
                int status = fetchMailSignJob.run();
                Log.e(TAG, "statusCode = " + status);
                intent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(intent
                            .setAction("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_DONE"));
                } else {
                    context.sendBroadcast(intent
                            .setAction("com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_FAILED"));
                }
            }
        });
        downThread.setPriority(Thread.MIN_PRIORITY);
        downThread.start();
        return fetchMailSignJob;
    }

    /**
     * Delegates with -1 as the extra parameter that is echoed in the broadcasts.
     */
    public static SearchGALJob requestSearchGAL(final Context context, String query) {
        final int extra = -1;
        SearchGALJob searchGALJob = requestSearchGAL(context, query, extra);
        return searchGALJob;
    }
    
    public static SearchGALJob requestSearchGAL(final Context context, String query, final int extraParam) {
        
        // The job is created on the caller's thread and returned before the search has run.
        final SearchGALJob searchGALJob = new SearchGALJob(context, query, false, 10240, 1);
        
        new Thread(new Runnable() {
            
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent();
                statusIntent.putExtra("StatusCode", 1);
                // Because the same Intent is reused, ExtraParam also appears on the DONE or FAILED
                // broadcast.
                statusIntent.putExtra("ExtraParam", extraParam);
                context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED"));
                
                // Runs the search with its status-based retries; see completeSearchGAL.
                int status = completeSearchGAL(context, searchGALJob);
                
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED"));
                }
            }
            
        }).start();
        
        return searchGALJob;
    }

    /**
     * Runs the provision setting response on a new thread, passing the temporary policy key with
     * false.
     */
    public static void requestProvisionSettingResponse(final Context context,
            final String tempPolicyKey, final Handler resultHandler) {
        final ProvisionSettingResponseJob settingResponseJob = new ProvisionSettingResponseJob(
                context, tempPolicyKey, false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The status goes to resultHandler as what 0 with the code in arg1. With a null
                // handler the result is not delivered.
                int statusCode = settingResponseJob.run();
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = statusCode;
                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a mailbox search from intent extras on the caller's thread, then runs it on a new
     * thread with SEARCH_MAILBOX broadcasts.
     */
    public static SearchMailboxJob requestSearchMailbox(final Context context, Intent intent) {
        
        // Defaults when extras are absent: dates -1, no subfolders, index range 0 to 99 and
        // SearchNewText true. FolderRowIds are mapped through getFolderIds first.
        final SearchMailboxJob searchMailboxJob = new SearchMailboxJob(context, EmailProvider.Folders.getFolderIds(context.getContentResolver(),
                intent.getLongArrayExtra("FolderRowIds")), intent
                .getStringExtra("SearchQuery"), intent.getLongExtra(
                "SearchStartDate", -1), intent.getLongExtra("SearchEndDate", -1), 
                intent.getBooleanExtra("SearchSubfolders", false), intent.getIntExtra(
                "SearchStartIndex", 0), intent.getIntExtra("SearchEndIndex", 99), 
                intent.getBooleanExtra("SearchNewText", true));
        
        new Thread(new Runnable() {
            
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent();
                statusIntent.putExtra("StatusCode", 1);
                context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_STARTED"));
                
                int status = completeSearchMailbox(context, searchMailboxJob);
                
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    // The paging fields are added only on success.
                    statusIntent.putExtra("SearchStartIndex", searchMailboxJob.mStartIndex);
                    statusIntent.putExtra("SearchEndIndex", searchMailboxJob.mEndIndex);
                    statusIntent.putExtra("SearchTotalCount", searchMailboxJob.mTotalCount);
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_FAILED"));
                }
            }
        }).start();
        
        return searchMailboxJob;
    }
    
    /**
     * Synchronous form of requestGetOofInfo that runs on the service thread.
     */
    @Deprecated
    private void onActionGetOofInfo(Intent intent, int startId) {
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_STARTED");
        sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        // Asks for the out-of-office data with text bodies.
        GetOofJob getOofJob = new GetOofJob(this, BodyTypeElement.TEXT);
        int status = getOofJob.run();
        
        statusIntent.putExtra("StatusCode", status);
        if (status == 1) {
            statusIntent.putExtra("StatusCode", getOofJob.mOofStatus);
            if (status == 1) {
                statusIntent.putExtra("OofState", getOofJob.mOofState);
                statusIntent.putExtra("OofStartTime", getOofJob.mOofStartTime);
                statusIntent.putExtra("OofEndTime", getOofJob.mOofEndTime);
                statusIntent.putExtra("InternalUserMessageEnabled", getOofJob.mAppliesToInternalEnabled);
                statusIntent.putExtra("ExternalKnownUserMessageEnabled", getOofJob.mAppliesToExternalKnownEnabled);
                statusIntent.putExtra("ExternalUnknownUserMessageEnabled", getOofJob.mAppliesToExternalUnknownEnabled);
                statusIntent.putExtra("InternalUserReplyMessage", getOofJob.mInternalReplyMessage);
                statusIntent.putExtra("ExternalKnownUserReplyMessage", getOofJob.mExternalKnownReplyMessage);
                statusIntent.putExtra("ExternalUnknownUserReplyMessage", getOofJob.mExternalUnknownReplyMessage);
                sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_DONE"));
                return;
            }
        }
        
        sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_FAILED"));
    }
    
    /**
     * Resolving without times shares one job type and one set of broadcasts with the free/busy
     * request.
     */
    public static ResolveRecipientJob requestResolveRecipient(final Context context, ArrayList<String> emailAddresses) {
        return requestResolveRecipient(context, emailAddresses, null, null);
    }
    
    public static ResolveRecipientJob requestFreeBusyStatus(Context context, ArrayList<String> emailAddresses, String strStartTime, String strEndTime) {
        return requestResolveRecipient(context, emailAddresses, strStartTime, strEndTime);
    }
    
    /**
     * strStartTime and strEndTime are null for a plain resolve and set for free/busy. Both
     * variants report through the same RESOLVE_RECIPIENTS broadcasts.
     */
    private static ResolveRecipientJob requestResolveRecipient(final Context context, ArrayList<String> emailAddresses, String strStartTime, String strEndTime) {
        
        final ResolveRecipientJob resolveRecipientJob = new ResolveRecipientJob(context, emailAddresses, strStartTime, strEndTime);
        new Thread(new Runnable() {
            
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_STARTED");
                context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
                
                int status = resolveRecipientJob.run();
                
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_FAILED"));
                }
            }
            
        }).start();
        
        return resolveRecipientJob;
    }
    
    /**
     * Validates the given certificates on a new thread and returns the job at once.
     */
    public static ValidateCertJob requestValidateCert(final Context context, String[] emailAddresses, String[] signatures) {
        
        final ValidateCertJob validateCertJob = new ValidateCertJob(context, emailAddresses, signatures, 0);
        new Thread(new Runnable() {
            
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_STARTED");
                context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
                
                int status = validateCertJob.run();
                if (status == 1) {
                    // The certificate result list is attached only when the job returns 1.
                    statusIntent.putIntegerArrayListExtra("ValidateCertificate", validateCertJob.mCerts);
                }
                
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_FAILED"));
                }
            }
            
        }).start();
        
        return validateCertJob;
    }
    
    /**
     * Reads the out-of-office settings on a new thread and returns the job at once.
     */
    public static GetOofJob requestGetOofInfo(final Context context) {

        final GetOofJob getOofJob = new GetOofJob(context, BodyTypeElement.TEXT);
        new Thread(new Runnable() {
            
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_STARTED");
                context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
                
                int status = getOofJob.run();
                
                // A request status of 1 is replaced by mOofStatus, so DONE needs both the request
                // and the OOF status to be 1. The OOF fields are attached only in that case.
                if (status == 1) {
                    status = getOofJob.mOofStatus;
                    if (status == 1) {
                        statusIntent.putExtra("OofState", getOofJob.mOofState);
                        statusIntent.putExtra("OofStartTime", getOofJob.mOofStartTime);
                        statusIntent.putExtra("OofEndTime", getOofJob.mOofEndTime);
                        statusIntent.putExtra("InternalUserMessageEnabled", getOofJob.mAppliesToInternalEnabled);
                        statusIntent.putExtra("ExternalKnownUserMessageEnabled", getOofJob.mAppliesToExternalKnownEnabled);
                        statusIntent.putExtra("ExternalUnknownUserMessageEnabled", getOofJob.mAppliesToExternalUnknownEnabled);
                        statusIntent.putExtra("InternalUserReplyMessage", getOofJob.mInternalReplyMessage);
                        statusIntent.putExtra("ExternalKnownUserReplyMessage", getOofJob.mExternalKnownReplyMessage);
                        statusIntent.putExtra("ExternalUnknownUserReplyMessage", getOofJob.mExternalUnknownReplyMessage);
                    }
                }
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_FAILED"));
                }
            }
        }).start();
        
        return getOofJob;
    }
    
    /**
     * Synchronous form of requestSetOofInfo that runs on the service thread.
     */
    @Deprecated
    private void onActionSetOofInfo(Intent intent, int startId) {
        
        int oofState = intent.getIntExtra("OofState", 0);
        String startTime = intent.getStringExtra("StartTime");
        String endTime = intent.getStringExtra("EndTime");
        boolean internalEnabled = intent.getBooleanExtra("InternalEnabled", false);
        String internalReplyMessage = intent.getStringExtra("InternalReplyMessage");
        String internalBodyType = intent.getStringExtra("InternalBodyType");
        boolean externalKnownEnabled = intent.getBooleanExtra("ExternalKnownEnabled", false);
        String externalKnownReplyMessage = intent.getStringExtra("ExternalKnownReplyMessage");
        String externalKnownBodyType = intent.getStringExtra("ExternalKnownBodyType");
        boolean externalUnknownEnabled = intent.getBooleanExtra("ExternalUnknownEnabled", false);
        String externalUnknownReplyMessage = intent.getStringExtra("ExternalUnknownReplyMessage");
        // The key is ExternalUnKnownBodyType with a capital K, matching the key read in
        // requestSetOofInfo.
        String externalUnknownBodyType = intent.getStringExtra("ExternalUnKnownBodyType");
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_STARTED");
        sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        SetOofJob setOofJob = new SetOofJob(this, oofState, startTime, endTime, internalEnabled, internalReplyMessage, internalBodyType,
                externalKnownEnabled, externalKnownReplyMessage, externalKnownBodyType, externalUnknownEnabled, externalUnknownReplyMessage,
                externalUnknownBodyType);
        int status = setOofJob.run();
        
        statusIntent.putExtra("StatusCode", status);
        if (status == 1) {
            // A successful request reports the OOF status from the server in StatusCode.
            status = setOofJob.mOofStatus;
            statusIntent.putExtra("StatusCode", status);
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_DONE"));
        } else {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_FAILED"));
        }
    }
    
    /**
     * Threaded counterpart of onActionSetOofInfo. It reads the same extras on the caller's thread
     * and builds the job before the thread starts.
     */
    public static SetOofJob requestSetOofInfo(final Context context, Intent intent) {
        
        final SetOofJob setOofJob = new SetOofJob(context,
                intent.getIntExtra("OofState", 0),
                intent.getStringExtra("StartTime"),
                intent.getStringExtra("EndTime"),
                intent.getBooleanExtra("InternalEnabled", false),
                intent.getStringExtra("InternalReplyMessage"),
                intent.getStringExtra("InternalBodyType"),
                intent.getBooleanExtra("ExternalKnownEnabled", false),
                intent.getStringExtra("ExternalKnownReplyMessage"),
                intent.getStringExtra("ExternalKnownBodyType"),
                intent.getBooleanExtra("ExternalUnknownEnabled", false),
                intent.getStringExtra("ExternalUnknownReplyMessage"),
                intent.getStringExtra("ExternalUnKnownBodyType"));
        
        new Thread(new Runnable() {
            
            public void run() {
                
                // Send a status broadcast
                Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_STARTED");
                context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
                
                // As in requestGetOofInfo, success requires both the request and mOofStatus to be
                // 1.
                int status = setOofJob.run();
                if (status == 1) {
                    status = setOofJob.mOofStatus;
                }
                
                statusIntent.putExtra("StatusCode", status);
                if (status == 1) {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_DONE"));
                } else {
                    context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_FAILED"));
                }
            }
        }).start();
        
        return setOofJob;
    }
    
    /**
     * Sends the meeting response and, if that succeeds and one is requested, a response mail. It
     * runs on the service thread after any ping was cancelled in handleMessage.
     */
    private void onActionMeetingResponse(Intent intent, int startId) {
        
        long itemRowId = intent.getLongExtra("ItemRowId", -1);
        boolean isAccept = intent.getBooleanExtra("MeetingResponseAccept", false);
        boolean isTentatively = intent.getBooleanExtra("MeetingResponseTentatively", false);
        // Defaults to true. While true, a successful response whose item asks for a response mail
        // leads to sending one.
        boolean bAbleToSendMail = intent.getBooleanExtra("MeetingResponseNoMail", true);
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_STARTED");
        statusIntent.putExtra("ItemRowId", itemRowId);
        sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        // Runs synchronously; see completeMeetingResponse for its single retry.
        int status = completeMeetingResponse(this, itemRowId, isAccept, isTentatively);
        
        statusIntent.putExtra("StatusCode", status);
        if (status == 1 && bAbleToSendMail) {
            if (EmailProvider.Messages.isMeetingResponseRequested(this, itemRowId)) {
                // Reuses the incoming intent as the mail source and forces sending type 3, so
                // onActionSendMail copies it into a draft.
                intent.putExtra("SendingType", 3);
                onActionSendMail(intent, startId);
            }
        }
        
        // DONE or FAILED reflects only the meeting response, not the mail, which is sent on its
        // own thread.
        if (status == 1) {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_DONE"));
        } else {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_FAILED"));
        }
    }
    
    /**
     * @hide Deletes the synchronized data and requests a sync of all items.
     * @param context the context
     * @param reason a reason string why this process is triggered.
     * @return whether the full resync succeeded or not.
     */
    public boolean performSyncWithWipeData(Context context, String reason) {
        
        // Called from onActionFullResync on the service thread.
        EasSettings.Eventlog.i(context, TAG, "FullSync - started by " + reason);
        
        try {
            // Cancel a scheduled ping-request before sending a command.
            cancelPing("wipeData");
            
            // Delete data, timestamps and counters except entities
            Account account = Account.getDefault(context);
            // Unlike performFullSync, the folder hierarchy is not fetched again; the sync of all
            // items follows directly.
            account.deleteAllSyncOnlyData(true);
            
            // We have deleted all data, so make sure to cancel old notifications
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The four engine notification ids are cleared in one place.
            nm.cancel(EasConstants.NotificationIds.NEW_MAIL);
            nm.cancel(EasConstants.NotificationIds.ENGINE_ALERT);
            nm.cancel(EasConstants.NotificationIds.CALENDAR_ALERT);
            nm.cancel(EasConstants.NotificationIds.TASKS_ALERT);
            
            // Reset the triggered-time (retry time for next operation).
            SyncEngineService.sLastWakeupTriggeredTime = 0;
            
            // Request a sync of all folders' items
            Intent syncItemsIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
            syncItemsIntent.putExtra("RunImmediately", true);
            // Called directly rather than queued, so the requests are enqueued before this
            // returns. The FolderKind extra is absent, giving -1 and thus every enabled kind. Low
            // storage turns it into a notification, yet this method still returns true.
            onActionSyncItems(syncItemsIntent, 0); // fully sync all items
            
        } catch (Account.AccountNotReadyException ex) {
            EasSettings.Eventlog.e(context, TAG, ex.toString());
            // Only a missing account makes this return false.
            return false;
        }
        
        EasSettings.Eventlog.i(context, TAG, "FullSync completed");
        
        return true;
    }
    
    private void onActionFullResync(Intent intent, int startId) {
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.RESYNC_STARTED");
        sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        // The intent's string form serves as the logged reason, or a fixed text for a null intent.
        boolean completed = performSyncWithWipeData(this, intent != null ? intent.toString() : "null intent");
        
        if (completed) {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.RESYNC_DONE"));
        } else {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.RESYNC_FAILED"));
        }
    }
    
    /**
     * @hide Deletes all synchronized data and fetches the folder hierarchy
     * again.
     * @param context the context
     * @param reason a reason string why this process is triggered.
     * @return the result of the operation.
     */
    public static int performFullSync(Context context, String reason) {
        
        // Stays -1 when the account is not ready.
        int statusCode = -1;
        
        EasSettings.Eventlog.i(context, TAG, "FullSync - started by " + reason);
        
        try {
            // Delete data, timestamps and counters
            Account account = Account.getDefault(context);
            // All sync data is deleted before getFolderHierarchy(context, true, false) rebuilds
            // the folders; its status is returned.
            account.deleteAllSyncData(true);
            
            // Fetch the folder hierarchy again
            statusCode = SyncFolderHierarchyJob.getFolderHierarchy(context, true, false);
            
        } catch (Account.AccountNotReadyException ex) {
            EasSettings.Eventlog.e(context, TAG, ex.toString());
        }
        EasSettings.Eventlog.i(context, TAG, "FullSync completed" + " - statusCode:" + statusCode);
        return statusCode;
    }
    
    /**
     * @hide The Ping finished with a "time out" (the heart beat interval
     *       periods without any changes in the monitored folders).
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingIntervalExpired(RequestPing request, ResponsePing response) {
        
        // After a full heartbeat without changes, the interval is allowed to grow before the next
        // ping.
        SyncEngineService.increasePingInterval(this);
        // Ping again after opening a heart beat interval.
        resumePing("onPingIntervalExpired");
    }
    
    /**
     * @hide The Ping finished with "changes occurred" (changes in the monitored
     *       folders are detected).
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingChangesOccurred(RequestPing request, ResponsePing response) {
        
        HashSet<String> foldersHashSet = new HashSet<String>();
        
        // A hash set is useful in case of duplicate entries.
        FoldersElement foldersElement = response.getFolders();
        // The server's folder ids are gathered into a set, so a folder listed twice gives one
        // request; e.g. A, B, A gives two.
        if (foldersElement != null && foldersElement.size() > 0) {
            while (foldersElement.hasMoreElements()) {
                foldersHashSet.add(foldersElement.nextElement().value());
            }
        }
        
        if (foldersHashSet.size() > 0) {
            // The array follows HashSet iteration order, not the order the server used.
            String[] folderIds = foldersHashSet.toArray(new String[] {});
            // Enqueue the Sync-Items command request(s).
            CommandController.enqueueSyncItems(this, folderIds);
        } else {
            // Stop Ping - The server didn't report any folders
            EasSettings.Eventlog.e(this, TAG, "No Ping folder found!");
            // Changes reported without any folder stop the engine instead of pinging again.
            SyncEngineService.stop(this);
        }
    }
    
    /**
     * @hide The Ping was done with not enough parameters.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingNotEnoughParameter(RequestPing request, ResponsePing response) {
        
    }
    
    /**
     * @hide The Ping request contained a syntax error.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingRequestError(RequestPing request, ResponsePing response) {
        
        // The syntax error is logged and ping is rescheduled.
        EasSettings.Eventlog.e(this, TAG, "Syntax error in Ping command request found...");
        // The request is logged and the ping is scheduled again unchanged.
        resumePing("onPingRequestError");
    }
    
    /**
     * @hide The Ping was done with an invalid heart beat interval.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingIntervalOutOfRange(RequestPing request, ResponsePing response) {
        
        HeartbeatIntervalElement heartbeatInterval = response.getHeartbeatInterval();
        // Requires the response to carry a numeric heartbeat interval.
        int allowedInterval = Integer.parseInt(heartbeatInterval.value());
        int currentInterval = SyncEngineService.getPingInterval(this);
        
        // A current value above the server's is passed as the first limit with -1 for the other,
        // and otherwise the reverse. Example: current 900 and allowed 480 give limits (480, -1),
        // and the interval becomes 480.
        if (currentInterval > allowedInterval) {
            SyncEngineService.setServerPingLimits(allowedInterval, -1);
        } else {
            SyncEngineService.setServerPingLimits(-1, allowedInterval);
        }
        SyncEngineService.setPingInterval(this, allowedInterval);
        // Ping again after adjusting allowed heart beat interval.
        resumePing("onPingIntervalOutOfRange");
    }
    
    /**
     * @hide The Ping was invoked with too many folders to watch for.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingTooManyFolders(RequestPing request, ResponsePing response) {
        
        // Stop Ping - Too many folders are requested for "Exchange Push"
        SyncEngineService.stop(this);
    }
    
    /**
     * @hide The Ping requires the folder hierarchy to be synchronized.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingFolderSyncRequired(RequestPing request, ResponsePing response) {
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED");
        // The folder sync runs synchronously inside the ping response handler. Only success
        // resumes the ping; a failure stops the engine.
        sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        int status = syncFolderHierarchyInstantly(this);
        
        statusIntent.putExtra("StatusCode", status);
        if (status == 1) {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE"));
            resumePing("onPingFolderSyncRequired");
        } else {
            sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED"));
            // Error occurred in FolderSync command request.
            // Stop Ping - Exceptional status returned from the server.
            EasSettings.Eventlog.e(this, TAG, "FolderSync failed... status: " + status);
            SyncEngineService.stop(this);
        }
    }
    
    /**
     * @hide The Ping finished with an error occurred on the server.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingErrorOccurred(RequestPing request, ResponsePing response) {
        
        // Start scheduling a Direct Push service again.
        resumePing("onPingErrorOccurred");
    }
    
    /**
     * @hide The Ping finished with unknown status.
     * @param request The original Ping request.
     * @param response The response from the server.
     */
    private void onPingUnknown(RequestPing request, ResponsePing response) {
        
        // Stop Ping - Exceptional status returned from the server.
        SyncEngineService.stop(this);
    }
    
    /**
     * @hide Runs the device activation.
     * @param context the context
     * @return the executed activation job.
     */
    public static ActivateDeviceJob doDeviceActivation(Context context) {
        
        // Exceptions from run are logged and swallowed, and the job is returned whether run
        // succeeded or threw.
        ActivateDeviceJob activateDeviceJob = new ActivateDeviceJob(context);
        try {
            int status = activateDeviceJob.run();
            EasSettings.Eventlog.i(context, TAG, "statusCode:" + status);
        } catch (Exception e) {
            EasSettings.Eventlog.e(context, TAG, "DeviceActivationError:" + e.toString());
        }
        return activateDeviceJob;
    }
    
    /**
     * @hide Verifies the account settings against the server.
     * @param context the context
     * @param accountData complex key-value data of the account.
     * @return the result of the operation.
     */
    static int verifyAccount(Context context, Properties accountData) {
        
        // Called synchronously; the status is returned and also broadcast as VERIFY_ACCOUNT_DONE
        // or FAILED.
        EasSettings.Eventlog.i(context, TAG, "verifyAccount invoked...");
        
        // Send a status broadcast
        Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_STARTED");
        context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
        
        // Builds the job from the given account data.
        int status = new VerifyAccountJob(context, accountData).run();
        
        statusIntent.putExtra("StatusCode", status);
        if (status == 1) {
            context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_DONE"));
        } else {
            context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_FAILED"));
        }
        
        return status;
    }
    
    /**
     * @hide Cancels the Ping.
     */
    private boolean cancelPing(String reason) {
        
        // Any pending ping recovery is cancelled along with the running ping, so neither survives
        // the call.
        PingFoldersJob.cancelRecovery();
        return PingFoldersJob.cancel(this);
    }
    
    /**
     * @hide Resumes the Ping.
     */
    private void resumePing(String reason) {
        
        // Cancel a running ping recovery
        PingFoldersJob.cancelRecovery();
        
        // Reschedules the Ping-request when push is in use
        if (SyncEngineService.getSyncMethod(this) == 1) {
            // Only sync method 1 with no live ping sends RESUME_DIRECT_PUSH to SyncEngineService;
            // otherwise nothing is scheduled.
            if (!PingFoldersJob.isAlive()) {
                SyncEngineService.start(this, "com.rentebex.sonyericsson.mail.intent.action.RESUME_DIRECT_PUSH");
            }
        }
    }
    
    /**
     * 1.@hide Waits until the FolderSync command request is completed.&
     * 2.@hide Gets FolderSync command request started.
     * @param context the context
     * @return the result of the operation.
     */
    synchronized private static int syncFolderHierarchyInstantly(Context context) {
        
        // The static synchronized method holds the class lock, which createAccount also uses.
        // Folder syncs from the service thread, the search threads and the ping handler therefore
        // run one at a time and never during account creation.
        SyncFolderHierarchyJob syncFolderHierarchyJob = new SyncFolderHierarchyJob(context);
        
        int statusCode = syncFolderHierarchyJob.run();
        
        // Recovery depends on the status: 6 and 11 retry once and then fall back to
        // getFolderHierarchy, 9 goes straight to it, 8 retries once, and 10 fails an assertion.
        // Example: 6 and then 3 on the retry returns getFolderHierarchy's status.
        switch (statusCode) {
            case 1:
                break;
            case 6:
                statusCode = syncFolderHierarchyJob.run();
                if (statusCode != 1) {
                    statusCode = SyncFolderHierarchyJob.getFolderHierarchy(context, true, false);
                }
                break;
            case 9:
                statusCode = SyncFolderHierarchyJob.getFolderHierarchy(context, true, false);
                break;
            case 11:
                statusCode = syncFolderHierarchyJob.run();
                if (statusCode != 1) {
                    statusCode = SyncFolderHierarchyJob.getFolderHierarchy(context, true, false);
                }
                break;
            case 8:
                statusCode = syncFolderHierarchyJob.run();
                break;
            case 10:
                // junit's Assert.fail throws AssertionFailedError, which is an Error, so it
                // reaches the caller past the catch blocks that handle exceptions.
                Assert.fail("FolderSync command request that contains a semantic or syntactic error was sent...");
                break;
            default:
                break;
        }
        
        return statusCode;
    }
    
    private int getItemEstimate(int folderKind, String serverId) {
        
        GetItemEstimateJob getItemEstimateJob = new GetItemEstimateJob(this, new String[] {
            serverId
        });
        
        int statusCode = getItemEstimateJob.run();
        
        // Status 2 syncs the folder hierarchy and repeats the estimate if that succeeds. Status 4
        // re-syncs the folder from scratch through recoverySyncFolder.
        switch (statusCode) {
            case 2:
                statusCode = syncFolderHierarchyInstantly(this);
                if (statusCode == 1) {
                    getItemEstimateJob.run();
                }
                break;
            case 4:
                statusCode = recoverySyncFolder(folderKind, serverId);
                break;
            default:
                break;
        }
        
        return 0;
    }
    
    /**
     * 1.@hide Waits until the Sync-Items command is completed.& 2.@hide Gets
     * Sync-Items command started.
     * @param folderKind the folder kind
     * @param folderId the ID of a folder to synchronize.
     * @return the result of the operation, 0 if the folder is not syncable.
     */
    int syncFolderInstantly(int folderKind, String folderId) {
        
        // Stays 0 when the folder is unknown, not syncable, or an IllegalStateException occurs.
        int result = 0;
        
        SyncItemsJob syncItemsJob = new SyncItemsJob(this, folderKind, folderId);
        
        try {
            // Check if a folder is SYNCABLE.
            ContentResolver resolver = getContentResolver();
            // The folder row is looked up by its folder_id. An unknown folder, or a type
            // isSyncable rejects, runs no job.
            ContentValues folderValues = MailboxManager.fetchFolder(resolver,
                    folderKind, new String[] {
                            "folder_type", "display_name"
                    }, "folder_id=?", new String[] {
                        folderId
                    });
            if (folderValues != null
                    && EmailProvider.Folders.isSyncable(folderValues.getAsInteger("folder_type"))) {
                int statusCode = syncItemsJob.run();
                // -101 stops the engine. -11, 3 and 4 re-sync the folder, and 5 retries once
                // before doing so. 11 provisions and retries, giving -7 if provisioning fails; 12
                // syncs folders and retries, giving -9 on failure. 13, 14 and 16 retry once.
                // Example: 12 with a failed folder sync returns -9.
                switch (statusCode) {
                    case -101:
                        SyncEngineService.stop(this);
                        break;
                    case -11:
                        statusCode = recoverySyncFolder(folderKind, folderId);
                        break;
                    case 3:
                        statusCode = recoverySyncFolder(folderKind, folderId);
                        break;
                    case 4:
                        statusCode = recoverySyncFolder(folderKind, folderId);
                        break;
                    case 5:
                        // Retry once, then re-synchronize the folder.
                        statusCode = syncItemsJob.run();
                        if (statusCode != 1) {
                            statusCode = recoverySyncFolder(folderKind, folderId);
                        }
                        break;
                    case 11:
                        // Re-connect, provision, authenticate and execute the
                        // Sync-Items command request.
                        ProvisionJob provisionJob = new ProvisionJob(this);
                        statusCode = provisionJob.run();
                        if (statusCode == 1) {
                            statusCode = syncItemsJob.run();
                        } else {
                            statusCode = -7;
                        }
                        break;
                    case 12:
                        // Re-connect and execute the FolderSync command request.
                        statusCode = syncFolderHierarchyInstantly(this);
                        if (statusCode == 1) {
                            // Re-connect, authenticate and execute the
                            // Sync-Items command request.
                            statusCode = syncItemsJob.run();
                        } else {
                            statusCode = -9;
                        }
                        break;
                    case 13:
                        statusCode = syncItemsJob.run();
                        break;
                    case 14:
                        statusCode = syncItemsJob.run();
                        break;
                    case 16:
                        statusCode = syncItemsJob.run();
                        break;
                    default:
                        break;
                }
                result = statusCode;
            }
        } catch (IllegalStateException ex) {
            // result is assigned only after the switch, so an exception leaves it at 0.
            EasSettings.Eventlog.e(this, TAG, ex.toString());
        }
        
        return result;
    }
    
    /**
     * @hide Syncs an item list of a folder.
     * @param folderKind the folder kind
     * @param folderId the ID of a folder to re-synchronize.
     * @return the result of the operation.
     */
    private int recoverySyncFolder(int folderKind, String folderId) {
        
        // Runs the initial sync and then a new SyncItemsJob. If the initial sync does not return
        // 1, its status is returned and no item sync runs.
        int statusCode = SyncItemsJob.doInitialSync(this, folderKind, folderId);
        if (statusCode == 1) {
            statusCode = new SyncItemsJob(this, folderKind, folderId).run();
        }
        
        return statusCode;
    }
    
    /**
     * @hide Enqueues the Sync-Items command request.
     * @param folderKind the folder kind
     * @param folderRowIds ROWIDs of target folders that will be requested
     *            synchronization, or null for all sync folders of the kind.
     * @param runImmediately asynchronous sync process
     * @return always returns true
     */
    private boolean requestSyncItems(int folderKind, long[] folderRowIds, boolean runImmediately) {
        
        ContentResolver resolver = getContentResolver();
        
        // Null ids are replaced by all sync folders of the kind, read from the provider.
        if (folderRowIds == null) {
            // Get the sync folders of this kind.
            folderRowIds = EmailProvider.Folders.getSyncFolderRids(resolver, folderKind, false);
        }
        
        // Enqueue the Sync-Items command request(s).
        CommandController.enqueueSyncItems(this, folderKind, folderRowIds, runImmediately);
        
        return true;
    }
    
    /**
     * 1.@hide Waits until the fetch-item command is completed.& 2.@hide Gets
     * fetch-item command started.
     * @param folderKind the folder kind
     * @param itemRowIds ROWIDs of target items.
     * @return the result of the operation.
     */
    private int fetchItemsInstantly(int folderKind, long[] itemRowIds) {
        
        // Download body and/or attachments of specified messages.
        FetchItemsJob fetchItemsJob = new FetchItemsJob(this, folderKind, itemRowIds);
        // Downloads bodies or attachments synchronously on the calling thread.
        int statusCode = fetchItemsJob.run();
        
        // Uses the same recovery as syncFolderInstantly for 11, 12, 13, 14 and 16. Status 5 only
        // retries, and no folder re-sync is used.
        switch (statusCode) {
            case 5:
                statusCode = fetchItemsJob.run();
                break;
            case 11:
                // Re-connect, provision, authenticate and execute the
                // Fetch-Items command request.
                ProvisionJob provisionJob = new ProvisionJob(this);
                statusCode = provisionJob.run();
                if (statusCode == 1) {
                    statusCode = fetchItemsJob.run();
                } else {
                    statusCode = -7;
                }
                break;
            case 12:
                // Re-connect and execute the FolderSync command request.
                statusCode = syncFolderHierarchyInstantly(this);
                if (statusCode == 1) {
                    statusCode = fetchItemsJob.run();
                } else {
                    statusCode = -9;
                }
                break;
            case 13:
                statusCode = fetchItemsJob.run();
                break;
            case 14:
                statusCode = fetchItemsJob.run();
                break;
            case 16:
                statusCode = fetchItemsJob.run();
                break;
            default:
                break;
        }
        
        return statusCode;
    }
    
    /**
     * 1.@hide Waits until the add-items command is completed.& 2.@hide Gets
     * add-items command started.
     * @param folderKind the folder kind
     * @param itemRowIds ROWIDs of the added items.
     * @param destinationId the ID of the destination folder to add.
     * @return the result of the operation.
     */
    int addItemsInstantly(int folderKind, long[] itemRowIds, String destinationId) {
        
        AddItemsJob addItemsJob = new AddItemsJob(this, folderKind, itemRowIds, destinationId);
        // The same job object is run again on each retry below.
        int statusCode = addItemsJob.run();
        
        // 3 and 4 re-sync the destination folder and repeat the add only if that returned 1, and 5
        // retries before doing the same. 11, 12, 13, 14 and 16 behave as in syncFolderInstantly.
        // Example: 4, a re-sync giving 1, then an add giving 1 returns 1.
        switch (statusCode) {
            case 3:
                statusCode = recoverySyncFolder(folderKind, destinationId);
                if (statusCode == 1) {
                    statusCode = addItemsJob.run();
                }
                break;
            case 4:
                statusCode = recoverySyncFolder(folderKind, destinationId);
                if (statusCode == 1) {
                    statusCode = addItemsJob.run();
                }
                break;
            case 5:
                // Retry once, then re-synchronize the folder and retry again.
                statusCode = addItemsJob.run();
                if (statusCode != 1) {
                    statusCode = recoverySyncFolder(folderKind, destinationId);
                    if (statusCode == 1) {
                        statusCode = addItemsJob.run();
                    }
                }
                break;
            case 11:
                // Re-connect, provision, authenticate and execute the
                // command request.
                ProvisionJob provisionJob = new ProvisionJob(this);
                statusCode = provisionJob.run();
                if (statusCode == 1) {
                    statusCode = addItemsJob.run();
                } else {
                    statusCode = -7;
                }
                break;
            case 12:
                // Re-connect and execute the FolderSync command request.
                statusCode = syncFolderHierarchyInstantly(this);
                if (statusCode == 1) {
                    statusCode = addItemsJob.run();
                } else {
                    statusCode = -9;
                }
                break;
            case 13:
                statusCode = addItemsJob.run();
                break;
            case 14:
                statusCode = addItemsJob.run();
                break;
            case 16:
                statusCode = addItemsJob.run();
                break;
            default:
                break;
        }
        
        return statusCode;
    }
    
    /**
     * 1.@hide Waits until the update-items command is completed.& 2.@hide Gets
     * update-items command started.
     * @param folderKind the folder kind
     * @param destinationId the ID of the folder of the items.
     * @param serverIdArray IDs of the updated items.
     * @return the result of the operation.
     */
    int updateItemsInstantly(int folderKind, String destinationId, String[] serverIdArray) {
        
        UpdateItemsJob udpateItemsJob = new UpdateItemsJob(this, folderKind, destinationId, serverIdArray);
        // Runs the same job object again on every retry below.
        int statusCode = udpateItemsJob.run();
        
        // Recovery matches addItemsInstantly, with the update job run again after a successful
        // folder re-sync.
        switch (statusCode) {
            case 3:
                statusCode = recoverySyncFolder(folderKind, destinationId);
                if (statusCode == 1) {
                    statusCode = udpateItemsJob.run();
                }
                break;
            case 4:
                statusCode = recoverySyncFolder(folderKind, destinationId);
                if (statusCode == 1) {
                    statusCode = udpateItemsJob.run();
                }
                break;
            case 5:
                // Retry once, then re-synchronize the folder and retry again.
                statusCode = udpateItemsJob.run();
                if (statusCode != 1) {
                    statusCode = recoverySyncFolder(folderKind, destinationId);
                    if (statusCode == 1) {
                        statusCode = udpateItemsJob.run();
                    }
                }
                break;
            case 11:
                // Re-connect, provision, authenticate and execute the
                // command request.
                ProvisionJob provisionJob = new ProvisionJob(this);
                statusCode = provisionJob.run();
                if (statusCode == 1) {
                    statusCode = udpateItemsJob.run();
                } else {
                    statusCode = -7;
                }
                break;
            case 12:
                // Re-connect and execute the FolderSync command request.
                statusCode = syncFolderHierarchyInstantly(this);
                if (statusCode == 1) {
                    statusCode = udpateItemsJob.run();
                } else {
                    statusCode = -9;
                }
                break;
            case 13:
                statusCode = udpateItemsJob.run();
                break;
            case 14:
                statusCode = udpateItemsJob.run();
                break;
            case 16:
                statusCode = udpateItemsJob.run();
                break;
            default:
                break;
        }
        
        return statusCode;
    }
    
    /**
     * @hide Waits until the search GAL job is completed.
     * @param context the context
     * @param searchGALJob the SearchGal Job object.
     * @return the result of the operation.
     */
    private static int completeSearchGAL(Context context, SearchGALJob searchGALJob) {
        
        int status = searchGALJob.run();

        // 3 and 10 retry once. 11 syncs folders and retries, giving -9 if that fails. 2, 8, 9 and
        // 12 are only logged and returned unchanged.
        switch (status) {
            case 2:
                // Protocol violation /XML validation error.
                EasSettings.Eventlog.e(context, TAG, "Protocol violation/XML validation error.");
                break;
            case 3:
                // Server error.
                EasSettings.Eventlog.e(context, TAG, "Server error.");
                status = searchGALJob.run();
                break;
            case 8:
                // Query too complex.
                EasSettings.Eventlog.e(context, TAG, "The search query is too complex.");
                break;
            case 9:
                // Invalid query.
                EasSettings.Eventlog.e(context, TAG,
                        "Unable to execute context query because Content Indexing is not loaded.");
                break;
            case 10:
                // Search timeout.
                EasSettings.Eventlog.e(context, TAG, "Search timed out.");
                status = searchGALJob.run();
                break;
            case 11:
                // Folder must be synchronized.
                EasSettings.Eventlog.e(context, TAG, "Bad CollectionId (must do a FolderSync Command).");
                status = syncFolderHierarchyInstantly(context);
                if (status == 1) {
                    status = searchGALJob.run();
                } else {
                    status = -9;
                }
                break;
            case 12:
                // Range too large.
                EasSettings.Eventlog.e(context, TAG,
                        "Server reached the end of the range that is retrievable by synchronization.");
                break;
            default:
                break;
        }
        
        return status;
    }

    /**
     * @hide Waits until the search Mailbox job is completed.
     * @param context the context
     * @param searchMailboxJob the SearchMailbox Job object.
     * @return the result of the operation.
     */
    private static int completeSearchMailbox(Context context, SearchMailboxJob searchMailboxJob) {

        int status = searchMailboxJob.run();

        // Same table as completeSearchGAL, applied to the mailbox search job.
        switch (status) {
            case 2:
                // Protocol violation /XML validation error.
                EasSettings.Eventlog.e(context, TAG, "Protocol violation/XML validation error.");
                break;
            case 3:
                // Server error.
                EasSettings.Eventlog.e(context, TAG, "Server error.");
                status = searchMailboxJob.run();
                break;
            case 8:
                // Query too complex.
                EasSettings.Eventlog.e(context, TAG, "The search query is too complex.");
                break;
            case 9:
                // Invalid query.
                EasSettings.Eventlog.e(context, TAG,
                        "Unable to execute context query because Content Indexing is not loaded.");
                break;
            case 10:
                // Search timeout.
                EasSettings.Eventlog.e(context, TAG, "Search timed out.");
                status = searchMailboxJob.run();
                break;
            case 11:
                // Folder must be synchronized.
                EasSettings.Eventlog.e(context, TAG, "Bad CollectionId (must do a FolderSync Command).");
                status = syncFolderHierarchyInstantly(context);
                if (status != 1) {
                    status = -9;
                } else {
                    status = searchMailboxJob.run();
                }
                break;
            case 12:
                // Range too large.
                EasSettings.Eventlog.e(context, TAG,
                        "Server reached the end of the range that is retrievable by synchronization.");
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * @hide Waits until the request-Meeting-response job is completed.
     * @param context the context
     * @param itemRowId the ROWID of the request-Meeting item.
     * @param isAccept true means to accept the meeting.
     * @param isTentatively true means to accept tentatively.
     */
    private static int completeMeetingResponse(Context context, long itemRowId, boolean isAccept,
            boolean isTentatively) {
        
        // Returns 0 when the item row is missing.
        int status = 0;
        ContentValues itemData = EmailProvider.Messages.fetchInfo(context.getContentResolver(), new String[] {
                "folder_id", "item_id"
        }, itemRowId);
        if (itemData != null) {
            MeetingResponseJob meetingResponseJob = new MeetingResponseJob(context, itemData
                    .getAsString("folder_id"), itemData
                    .getAsString("item_id"), isAccept, isTentatively);
            status = meetingResponseJob.run();
            // Status 3 gets one retry; any other status is returned as it is.
            switch (status) {
                case 3:
                    status = meetingResponseJob.run();
                    break;
                default:
                    break;
            }
        }
        
        return status;
    }
    
    
    /**
     * Returns null without an account, and every makeup helper then returns no file.
     */
    private static String getAccountEmailAddress(Context context) {
        Account account;
        
        try {
            account = Account.getDefault(context);
        } catch (Account.AccountNotReadyException e) {
            //
            // Cannot send this message; no account is currently defined.
            //
            EasSettings.Eventlog.e(context, TAG, e.toString());
            return null;
        }
        
        return account.getString("email_address");
    }
    
    static int sendMeetingRequestMailInstantly(Context context, long itemRowId) {
        // 0 when there is no related meeting data, no row, or an IOException occurs; -10 when no
        // MIME file could be built; otherwise SendMailJob's status.
        int status = 0;
        ContentValues inlineMime = EmailProvider.Messages.getRelateMeetingRequestData(context, itemRowId);
        if (inlineMime != null) {
            String meetingGid = inlineMime.getAsString("inline_meta_data");
            String mimeType = inlineMime.getAsString("mimeType");
            
            // Fetch to_addrs, cc_addrs, subject and body fields.
            ContentResolver cr = context.getContentResolver();
            Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, itemRowId);
            Cursor c = cr.query(messageUri, new String[] {
                    "to_message",
                    "cc",
                    "bcc",
                    "subject",
                    "body",
                    "importance",
            }, null, null, null);
            if (c != null) {
                File rfc822File = null;
                File wbxmlFile = null;
                try {
                    if (c.moveToFirst()) {
                        //
                        // Create a new MIME-formatted item.
                        //
                        MeetingRequestBuilder mailBuilder = new MeetingRequestBuilder(context, itemRowId, meetingGid, mimeType);
                        boolean readReportRequired = EmailProvider.Messages.isReadReportRequired(context, itemRowId);
                        // The builder variant of makeupMimeMessageFile fills the
                        // MeetingRequestBuilder and returns the file it builds.
                        rfc822File = makeupMimeMessageFile(context, c.getString(0), c.getString(1),
                                c.getString(2), c.getString(3), c.getString(4), c.getInt(5), mailBuilder, readReportRequired);
                        
                        // Created even when rfc822File is null; the finally block deletes both
                        // files.
                        wbxmlFile = File.createTempFile("wbxmlFile", null, context.getCacheDir());
                        
                        if (rfc822File == null) {
                            status = -10;
                        } else {
                            //
                            // Send the new meeting request message.
                            //
                            SendMailJob sendMailJob = new SendMailJob(context,
                                    null, rfc822File, null, wbxmlFile);
                            status = sendMailJob.run();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both temp files are removed whatever the outcome, after the job has finished
                    // with them.
                    if (rfc822File != null) {
                        rfc822File.delete();
                    }
                    
                    if (wbxmlFile != null) {
                        wbxmlFile.delete();
                    }
                    
                    c.close();
                }
            }
        }
        
        return status;
    }
    
    /**
     * @hide Sends the new MIME-formatted item.<br>
     * @param context
     * @param itemRowId the ROWID of the item to send.
     * @return the result of the operation.
     */
    static int sendMailInstantly(Context context, long itemRowId) {
        
        // Sending type 3 takes the meeting path before anything else is read.
        int sendingType = EmailProvider.Messages.getSendingType(context, itemRowId);

        // if the sendingType is request meeting...
        if (sendingType == 3) {
            return sendMeetingRequestMailInstantly(context, itemRowId);
        }
        
        long originalItemRowId = EmailProvider.Messages.getOriginalItemRid(context, itemRowId);
        
        // Fetch to_addrs, cc_addrs, subject and body fields.
        int status = 0;
        ContentResolver cr = context.getContentResolver();
        Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, itemRowId);
        Cursor c = cr.query(messageUri, new String[] {
                "to_message",
                "cc",
                "bcc",
                "subject",
                "body",
                "importance",
        }, null, null, null);
        if (c != null) {
            File rfc822File = null;
            File wbxmlFile = null;
            try {
                if (c.moveToFirst()) {
                    ContentValues[] attachments = EmailProvider.Messages.getAttachments(context,
                            itemRowId);
                    boolean readReportRequired = EmailProvider.Messages.isReadReportRequired(context, itemRowId);

                    int smimeType = EmailProvider.Messages.getSMimeType(context, itemRowId);
                    
                    // The WBXML temp file is handed to the job and deleted in finally along with
                    // the MIME file.
                    wbxmlFile = File.createTempFile("wbxmlFile", null, context.getCacheDir());
                    
                    // smimeType 0 builds a plain MIME message; any other value builds an S/MIME
                    // file that is sent as a new mail.
                    if (smimeType == 0) {
                        //
                        // Create a new MIME-formatted item.
                        //
                        if (sendingType != 0 && isEncryptedOrginalMessage(context, originalItemRowId)) {
                            // The original is encrypted, so send its body along as a new mail
                            StringBuffer buff_body = new StringBuffer();
                            // Example: a reply (type 2) to an original with message_type 2 gets
                            // getOrginalMessageBody's text after the user's body. Setting
                            // sendingType to 0 then routes it to SendMailJob instead of
                            // SmartReplyJob.
                            String body = c.getString(c.getColumnIndex("body"));
                            buff_body.append(body);
                            buff_body.append(getOrginalMessageBody(context, originalItemRowId));
                            rfc822File = makeupMimeMessageFile(context, c.getString(c.getColumnIndex("to_message")), c.getString(c.getColumnIndex("cc")),
                                    c.getString(c.getColumnIndex("bcc")), c.getString(c.getColumnIndex("subject")), buff_body.toString(), attachments,
                                    readReportRequired, c.getInt(c.getColumnIndex("importance")));
                            sendingType = 0;
                        } else {
                            rfc822File = makeupMimeMessageFile(context, c.getString(c.getColumnIndex("to_message")), c.getString(c.getColumnIndex("cc")),
                                    c.getString(c.getColumnIndex("bcc")), c.getString(c.getColumnIndex("subject")), c.getString(c.getColumnIndex("body")),
                                    attachments, readReportRequired, c.getInt(c.getColumnIndex("importance")));
                        }
                    } else {
                        int numCerts = EmailProvider.Messages.getRecipientCertsCount(
                                context, itemRowId);
                        // Combines headers and body into an S/MIME file; for a reply or forward
                        // the original's text is appended as well.
                        rfc822File = getRFC822FileBySMimeType(context, c, attachments,
                                readReportRequired, smimeType, numCerts, sendingType, originalItemRowId);
                        // S/MIME output is always sent as a new message, so types 1 and 2 also go
                        // through SendMailJob.
                        sendingType = 0;
                    }
                    // -10 marks that no MIME file could be built.
                    if (rfc822File == null) {
                        status = -10;
                    } else {
                        // 2 is sent as SmartReply and 1 as SmartForward against originalItemRowId,
                        // and 0 as a new mail. Any other type leaves status 0.
                        switch (sendingType) {
                            case 2: {
                                //
                                // Send the SmartReply message.
                                //
                                SmartReplyJob smartReplyJob = new SmartReplyJob(context,
                                        originalItemRowId, null, rfc822File, false, null, null, wbxmlFile);
                                status = smartReplyJob.run();
                                break;
                            }
                            case 1: {
                                //
                                // Send the SmartForward message.
                                //
                                SmartForwardJob smartForwardJob = new SmartForwardJob(context,
                                        originalItemRowId, null, rfc822File, false, null, null, wbxmlFile);
                                status = smartForwardJob.run();
                                break;
                            }
                            case 0: {
                                //
                                // Send the new message.
                                //
                                SendMailJob sendMailJob = new SendMailJob(context,
                                        null, rfc822File, null, wbxmlFile);
                                status = sendMailJob.run();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                // The exception is logged and status keeps its last value; the temp files are
                // still removed below.
                Log.e(TAG, "occurs exception : " + e.getMessage());
            } finally {
                if (rfc822File != null) {
                    rfc822File.delete();
                }
                if (wbxmlFile != null) {
                    wbxmlFile.delete();
                }
                
                c.close();
            }
        }
        
        return status;
    }
    
    
    /**
     * @hide Makes up a new MIME-formatted item file created from the specified
     *       compose values into the cache directory.
     * @param context the context
     * @param to_ TO addresses
     * @param cc_ CC addresses
     * @param bcc_ BCC addresses
     * @param subject Subject
     * @param body declaration
     * @return a file made from the inserted item.
     */
    public static File makeupMimeMessageFile(Context context, String to_, String cc_, String bcc_, String subject, String body,
            ContentValues[] attachments, boolean readReportRequired, int importance) {
        // Compose a new MIME-formatted message.
        File rfc822File = null;
        
        // Returns null without an account address. A returned file belongs to the caller, who
        // deletes it.
        String from_ = getAccountEmailAddress(context);
        if (from_ == null) {
            return rfc822File;
        }
        
        try {
            MimeMessage message = new MimeMessage();
            
            Address from = new Address(from_);
            message.setFrom(from);
            
            Address[] to = Address.parse(to_);
            message.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.TO, to);
            
            Address[] cc = Address.parse(cc_);
            message.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.CC, cc);
            
            Address[] bcc = Address.parse(bcc_);
            message.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.BCC, bcc);
            
            //
            // Append a "Disposition-Notification-To" header when the read report
            // flag is set.
            //
            if (readReportRequired) {
                // The read report is requested to the account's own address.
                message.setHeader("Disposition-Notification-To", from.getAddress());
            }
            
            // Importance 2 adds X-Priority 1 and High, 0 adds 5 and Low, and 1 or any other value
            // adds no priority headers.
            if (importance == 2) {
                message.setHeader("X-Priority", "1");
                message.setHeader("X-MSMail-Priority", "High");
            } else if (importance == 0) {
                message.setHeader("X-Priority", "5");
                message.setHeader("X-MSMail-Priority", "Low");
            }
            
            message.setSubject(subject);
            message.setHeader("MIME-Version", "1.0");
            message.setSentDate(new Date());
            
            TextBody tb = new TextBody(body);
            // Any non-null array, even an empty one, makes the body multipart: the text part
            // first, then one base64 part for each attachment whose _data is not empty. Without an
            // array the text alone is the body.
            if (attachments != null) {
                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(new MimeBodyPart(tb, "text/plain"));
                for (ContentValues attachment : attachments) {
                    String name = attachment.getAsString("_display_name");
                    String contentType = attachment.getAsString("mime_type");
                    // Requires every attachment row to carry _size, since the value is unboxed to
                    // long.
                    long size = attachment.getAsLong("_size");
                    
                    String attachmentFileUri = attachment.getAsString("_data");
                    if (!TextUtils.isEmpty(attachmentFileUri)) {
                        Uri uri = Uri.parse(attachmentFileUri);
                        
                        MimeBodyPart bp = new MimeBodyPart(new Attachment.LocalAttachmentBody(uri,
                                context));
                        // The display name is quoted-printable encoded in both the name and
                        // filename parameters.
                        bp.setHeader("Content-Type", String.format("%s; name=\"%s\"",
                                contentType, MimeMessage.encodeQPrintable(name)));
                        bp.setHeader("Content-Transfer-Encoding", "base64");
                        bp.setHeader("Content-Disposition", String.format(
                                "attachment; filename=\"%s\"", MimeMessage.encodeQPrintable(name)));
                        
                        mp.addBodyPart(bp);
                    }
                }
                
                message.setBody(mp);
            } else {
                message.setBody(tb);
            }
            
            // Created in the app cache. writeMessageFile deletes it if writing fails, and the
            // catch blocks then return null.
            rfc822File = File.createTempFile("rfc822Text", null, context.getCacheDir());
            
            writeMessageFile(message, rfc822File);
        } catch (MessagingException me) {
            //
            // Extract message failed; no message will be sent.
            //
            EasSettings.Eventlog.e(context, TAG, me.toString());
            rfc822File = null;
        } catch (IOException ex) {
            //
            // Extract message failed; no message will be sent.
            //
            EasSettings.Eventlog.e(context, TAG, ex.toString());
            rfc822File = null;
        } catch (OutOfMemoryError he) {
            EasSettings.Eventlog.e(context, TAG, he.toString());
            rfc822File = null;
        }
        return rfc822File;
    }
    
    /**
     * @hide Makes up a new MIME-formatted header file created from the
     *       specified compose values into the cache directory.
     * @param context the context
     * @param to_ TO addresses
     * @param cc_ CC addresses
     * @param bcc_ BCC addresses
     * @param subject Subject
     * @return a file made from the header values.
     */
    public static File makeupMimeHeadMessageFile(Context context, String to_, String cc_, String bcc_, String subject, 
             boolean readReportRequired, int importance) {
         // Compose a new MIME-formatted message.
        File rfc822File = null;
        
        // Writes headers only, with no body and no MIME-Version header; getRFC822FileBySMimeType
        // combines it with the S/MIME body part.
        String from_ = getAccountEmailAddress(context);
        if (from_ == null) {
            return null;
        }
        
        try {
            MimeMessage message = new MimeMessage();
            
            Address from = new Address(from_);
            message.setFrom(from);
            
            Address[] to = Address.parse(to_);
            message.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.TO, to);
            
            Address[] cc = Address.parse(cc_);
            message.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.CC, cc);
            
            Address[] bcc = Address.parse(bcc_);
            message.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.BCC, bcc);
            
            //
            // Append a "Disposition-Notification-To" header when the read report
            // flag is set.
            //
            if (readReportRequired) {
                message.setHeader("Disposition-Notification-To", from.getAddress());
            }
            
            if (importance == 2) {
                message.setHeader("X-Priority", "1");
                message.setHeader("X-MSMail-Priority", "High");
            } else if (importance == 0) {
                message.setHeader("X-Priority", "5");
                message.setHeader("X-MSMail-Priority", "Low");
            }
            
            message.setSubject(subject);
            message.setSentDate(new Date());
            
            rfc822File = File.createTempFile("rfc822HeadText", null, context.getCacheDir());
            
            writeMessageFile(message, rfc822File);
        } catch (MessagingException me) {
            //
            // Extract message failed; no message will be sent.
            //
            EasSettings.Eventlog.e(context, TAG, me.toString());
            rfc822File = null;
        } catch (IOException ex) {
            //
            // Extract message failed; no message will be sent.
            //
            EasSettings.Eventlog.e(context, TAG, ex.toString());
            rfc822File = null;
        } catch (OutOfMemoryError he) {
            EasSettings.Eventlog.e(context, TAG, he.toString());
            rfc822File = null;
        }
        return rfc822File;
    }
    
    public static File makeupSMimeBodyMessageFile(Context context, String body,
            ContentValues[] attachments) {
        // Compose a new MIME-formatted message.
        File rfc822File = null;
        
        // The account address is checked but not written: this file carries only the body and
        // attachments, without From or recipients.
        String from_ = getAccountEmailAddress(context);
        if (from_ == null) {
            return null;
        }
        
        try {
            MimeMessage message = new MimeMessage(true);
            
            TextBody tb = new TextBody(body);
            // Same multipart layout as makeupMimeMessageFile: text first, then a base64 part for
            // each attachment with a non-empty _data.
            if (attachments != null) {
                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(new MimeBodyPart(tb, "text/plain"));
                for (ContentValues attachment : attachments) {
                    String name = attachment.getAsString("_display_name");
                    String contentType = attachment.getAsString("mime_type");
                    long size = attachment.getAsLong("_size");
                    
                    String attachmentFileUri = attachment.getAsString("_data");
                    if (!TextUtils.isEmpty(attachmentFileUri)) {
                        Uri uri = Uri.parse(attachmentFileUri);
                        
                        MimeBodyPart bp = new MimeBodyPart(new Attachment.LocalAttachmentBody(uri,
                                context));
                        Log.e(TAG, "makeupSMimeBodyMessageFile - contentType:" + contentType);
                        bp.setHeader("Content-Type", String.format("%s; name=\"%s\"",
                                contentType, MimeMessage.encodeQPrintable(name)));
                        bp.setHeader("Content-Transfer-Encoding", "base64");
                        bp.setHeader("Content-Disposition", String.format(
                                "attachment; filename=\"%s\"", MimeMessage.encodeQPrintable(name)));
                        
                        mp.addBodyPart(bp);
                    }
                }
                
                message.setBody(mp);
            } else {
                message.setBody(tb);
            }
            
            rfc822File = File.createTempFile("rfc822BodyText", null, context.getCacheDir());
            
            writeMessageFile(message, rfc822File);
        } catch (MessagingException me) {
            //
            // Extract message failed; no message will be sent.
            //
            EasSettings.Eventlog.e(context, TAG, me.toString());
            rfc822File = null;
        } catch (IOException ex) {
            //
            // Extract message failed; no message will be sent.
            //
            EasSettings.Eventlog.e(context, TAG, ex.toString());
            rfc822File = null;
        } catch (OutOfMemoryError he) {
            EasSettings.Eventlog.e(context, TAG, he.toString());
            rfc822File = null;
        }
        return rfc822File;
    }
    
    private static void writeMessageFile(MimeMessage message, File file)
            throws IOException, MessagingException {
        // written becomes true only after the stream is flushed and closed, so an exception from
        // writeTo, flush or close deletes the partial file before it propagates.
        boolean written = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                message.writeTo(fos);
                fos.flush();
            } finally {
                fos.close();
            }
            written = true;
        } finally {
            if (!written) {
                file.delete();
            }
        }
    }
    
    private static File makeupMimeMessageFile(Context context, String to_, String cc_,
            String bcc_, String subject, String body, int importance,
            NomalMailBuilder mailBuilder, boolean readReportRequired) {

        // Compose a new MIME-formatted message.
        File rfc822File = null;

        // Builder variant: a null to, cc or bcc is skipped, a null body leaves the builder as it
        // is, and a null subject becomes an empty one.
        String from_ = getAccountEmailAddress(context);
        if (from_ == null) {
            return rfc822File;
        }

        try {
            mailBuilder.setFrom(from_);
            if (readReportRequired) {
                mailBuilder.setReadReportRequired();
            }

            if (importance == 2) {
                mailBuilder.setHeader("X-Priority", "1");
                mailBuilder.setHeader("X-MSMail-Priority", "High");
            } else if (importance == 0) {
                mailBuilder.setHeader("X-Priority", "5");
                mailBuilder.setHeader("X-MSMail-Priority", "Low");
            }

            if (to_ != null) {
                Address[] to = Address.parse(to_);
                mailBuilder.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.TO, to);
            }

            if (cc_ != null) {
                Address[] cc = Address.parse(cc_);
                mailBuilder.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.CC, cc);
            }

            if (bcc_ != null) {
                Address[] bcc = Address.parse(bcc_);
                mailBuilder.setRecipients(com.rentebex.sonyericsson.mail.Message.RecipientType.BCC, bcc);
            }

            if (body != null) {
                mailBuilder.setBody(body);
            }
            
            if (subject != null) {
                mailBuilder.setSubject(subject);
            } else {
                mailBuilder.setSubject("");
            }

            // build() creates the output file, which the caller deletes after sending.
            rfc822File = mailBuilder.build();
        } catch (MessagingException me) {
            EasSettings.Eventlog.e(context, TAG, me.toString());
            rfc822File = null;
        } catch (IOException ex) {
            EasSettings.Eventlog.e(context, TAG, ex.toString());
            rfc822File = null;
        } catch (OutOfMemoryError he) {
            EasSettings.Eventlog.e(context, TAG, he.toString());
            rfc822File = null;
        }
        return rfc822File;
    }
    
    private static File getRFC822FileBySMimeType(Context context, Cursor c,
            ContentValues[] attachments, boolean readReportRequired, int smimeType, int numCerts,
            int sendingType, long originalItemRowId) {
        
        File rfc822File = null;
        try {
            // The output file is created first. If that fails, null is returned and no part files
            // are built.
            rfc822File = File.createTempFile("rfc822Text", null, context.getCacheDir());
        } catch (IOException e) {
            EasSettings.Eventlog.e(context, TAG, e.toString());
            e.printStackTrace();
        }
        if (rfc822File != null) {
            
            StringBuffer buff_body = new StringBuffer();
            String body = c.getString(c.getColumnIndex("body"));
            buff_body.append(body);
            
            // For a reply or forward, the decoded original text is appended to the body.
            if (sendingType != 0) {
                buff_body.append(getOrginalMessageBody(context, originalItemRowId));
            }
            File inheadFile = makeupMimeHeadMessageFile(context, c.getString(c.getColumnIndex("to_message")),
                    c.getString(c.getColumnIndex("cc")),
                    c.getString(c.getColumnIndex("bcc")),
                    c.getString(c.getColumnIndex("subject")), readReportRequired,
                    c.getInt(c.getColumnIndex("importance")));
            File inBodyFile = makeupSMimeBodyMessageFile(context, buff_body.toString(), attachments);
            // SMimeManager combines the header and body files into rfc822File. The two part files
            // are deleted right after, and on failure the output file too.
            boolean ret = SMimeManager.getInstance().makeSMIMEfile(context,
                    smimeType, inBodyFile, inheadFile, rfc822File, numCerts);
            if (inheadFile != null) {
                inheadFile.delete();
            }
            if (inBodyFile != null) {
                inBodyFile.delete();
            }
            
            if (!ret) {
                rfc822File.delete();
                rfc822File = null;
            }
        }
        
        return rfc822File;
    }
    
    private static boolean isEncryptedOrginalMessage(Context context, long itemRowId) {
        
        // The selection uses the raw row id. A missing row, or any message_type other than 2,
        // gives false.
        Cursor cursor = context.getContentResolver().query(EasEmail.Messages.CONTENT_URI,
                new String[] {
                    "message_type"
                }, "_id=" + itemRowId, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Message type 2 marks an encrypted message
                    return cursor.getInt(0) == 2;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }
    
    private static String getOrginalMessageBody(Context context, long itemRowId) {
        
        int bodyType = -1;
        String originalMessage = null;
        // Reads the original message row by id to obtain its body and body type.
        Cursor cursor = context.getContentResolver().query(EasEmail.Messages.CONTENT_URI,
                new String[] {
                        "_id", "body_type", "body", "from_message", "to_message", "cc", "bcc",
                        "date_received", "subject", "message_type"
                }, "_id=" + itemRowId, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            bodyType = cursor.getInt(cursor.getColumnIndexOrThrow("body_type"));
            // The stored body passes through DataEncryption.transDecryptBodyData before it is
            // used.
            originalMessage = DataEncryption.transDecryptBodyData(cursor.getString(cursor.getColumnIndexOrThrow("body")));
        }
        if (cursor != null) {
            cursor.close();
        }
        
        // Plain text bodies are turned into HTML before conversion
        if (1 == bodyType) {
            // A body of type 1 is first wrapped in HTML with linked URLs, so that htmlToText
            // treats both body kinds alike.
            originalMessage = translateTextToHtml(originalMessage);
        }
        
        // Stays empty when there is no original or the conversion throws, so callers append
        // nothing.
        String orgMsg = "";
        if (originalMessage != null) {
            try {
                orgMsg = HtmlConverter.htmlToText(context, originalMessage);
            } catch (RuntimeException e) {
                // The toast is shown on the main thread, since callers may run on a worker thread.
                final Context toastContext = context;
                // Posted to the main looper because a Toast needs a looper thread, while sendMail
                // runs this on a plain worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(toastContext, toastContext.getString(R.string.error_body_loading),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        Log.e(TAG, "OriginalMessage length:" + (originalMessage != null ? originalMessage.length() : 0));
        return orgMsg;
    }
    
    private static String translateTextToHtml(String text) {
        
        // Null or empty text is returned unchanged.
        if (text != null && text.length() > 0) {
            StringBuffer sb = new StringBuffer("<html><body>");
            if (text != null) {
                // Characters are escaped for display before links are inserted, so the added
                // anchor tags are the only markup.
                text = MailDetailView.escapeCharacterToDisplay(text);
                Matcher m = MailDetailView.WEB_URL_PATTERN.matcher(text);
                while (m.find()) {
                    int start = m.start();
                    // Leave the domain part of e-mail addresses unlinked
                    if (start != 0 && text.charAt(start - 1) == '@') {
                        // $0 writes the match back unchanged, so a host name right after '@' in an
                        // address stays plain text.
                        m.appendReplacement(sb, "$0");
                        continue;
                    }
                    String url = m.group();
                    Matcher proto = MailDetailView.WEB_URL_PROTOCOL.matcher(url);
                    String link;
                    if (proto.find()) {
                        link = proto.group().toLowerCase() + url.substring(proto.end());
                    } else {
                        link = "http://" + url;
                    }
                    String href = String.format("<a href=\"%s\">%s</a>", link, url);
                    m.appendReplacement(sb, href);
                }
                // Copies the text after the last match into the buffer.
                m.appendTail(sb);
            }
            sb.append("</body></html>");
            text = sb.toString();
        }
        return text;
    }
    
    /**
     * @hide Creates a new account, provisions it and syncs its folder hierarchy.
     * @return the result of the operation.
     */
    static synchronized int createAccount(Context context, Properties accountData) {
      // static synchronized shares the class lock with syncFolderHierarchyInstantly, so folder
      // syncs elsewhere wait until account creation ends.
      int status;
      EasSettings.Eventlog.i(context, TAG, "createAccount invoked...");
    
      // A null context or null data returns 0 without changing anything.
      if (context != null && accountData != null) {
      
        // Initialize, because trying to create
        PolicyPreferences policyPreferences = PolicyPreferences.getDefault(context);
        // Any temporary policy left from an earlier attempt is cleared; a -17 below stores a new
        // one.
        policyPreferences.clearTempPolicy();
    
        try {
          String emailAdrs   = accountData.getProperty("email_address");
          String userId      = accountData.getProperty("user_id");
          String password    = accountData.getProperty("password");
          String hostName    = accountData.getProperty("host");
          String domain      = accountData.getProperty("domain");
          String version     = accountData.getProperty("protocol_version");
          String serverAsVer = accountData.getProperty("server_as_version");
          String userDevType = accountData.getProperty("user_device_type");
          // A flag property counts as set whenever it is present, whatever its value; e.g.
          // use_ssl=false still enables SSL.
          boolean ssl        = accountData.getProperty("use_ssl") != null;
          boolean useClientCertificate = accountData.getProperty("use_client_cert") != null;
          boolean useSdCardForCache    = accountData.getProperty("use_sdcard") != null;
          boolean useProvision = accountData.getProperty("server_use_provision") != null;
          boolean useSettings  = accountData.getProperty("server_use_setings") != null;
    
          // Save host URL and SSL mode to the Accounts storage.
          EmailProvider.Accounts.createAccount(context, emailAdrs,
              userId, password, hostName, domain, ssl,
              useSdCardForCache, version, serverAsVer, true, useClientCertificate, userDevType);

          // The engine is stopped so no sync runs while the account is being created; only once
          // the account row exists, as an engine that starts without one removes the platform
          // account that addAccount has just added.
          SyncEngineService.stop(context);
    
          // Read back from the row just created; a missing row throws AccountNotReadyException and
          // gives -102.
          Account account = Account.getDefault(context);
    
          // Start without any sync state for the new account.
          account.deleteAllSyncData(true);
    
          // Provisioning before folder sync
          status = runProvisionAndSetDeviceInformation(context, version, useProvision, useSettings);
    
          // Folder sync runs only after provisioning returned 1. A failure at either step removes
          // the account row again, and -17 first saves the temporary policy.
          if (status == 1) {
            // Send a status broadcast
            Intent statusIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED");
            context.sendBroadcast(statusIntent.putExtra("StatusCode", 1));
    
            // Syncs folder hierarchy
            status = SyncFolderHierarchyJob.getFolderHierarchy(context, false, true);
            statusIntent.putExtra("StatusCode", status);
            if (status == 1) {
              context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE"));
            } else {
              context.sendBroadcast(statusIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED"));
    
              if (status == -17) {
                policyPreferences.setTempPolicyInfo(account);
              }
    
              // Try to remove account from accounts table ignoring errors
              try {
                // IllegalStateException is taken to mean the row is already gone.
                EmailProvider.Accounts.removeAccount(context, account.getString("account_uuid"));
              }
              catch (IllegalStateException ignore) {
                // Account doesn't exist in the accounts table
              }
            }
          } else {
            // Provisioning has failed
            if (status == -17) {
              policyPreferences.setTempPolicyInfo(account);
            }
    
            // Try to remove account from accounts table ignoring errors
            try {
              EmailProvider.Accounts.removeAccount(context, account.getString("account_uuid"));
            }
            catch (IllegalStateException ignore) {
              // Account doesn't exist in the accounts table
            }
          }
        } catch (Account.AccountNotReadyException ex) {
          // -102 marks an account that could not be read back after creation.
          status = -102;
          EasSettings.Eventlog.e(context, TAG, ex.toString());
        }
        
        // Only full success enables the intent receiver and starts the engine; after a failure the
        // engine stays stopped.
        if (status == 1) {
          Utils.enableIntentReceiver(context);
          SyncEngineService.start(context);
        }
      } else {
        status = 0;
      }
    
      return status;
    }
    
    /**
     * Provisions if the server uses it and then sends device information if settings are
     * supported. Returns 1 on success or the failing provision status.
     */
    private static int runProvisionAndSetDeviceInformation(Context context, String version, boolean useProvision, boolean useSettings) {
    
      // Without provisioning the status stays 1, and only device information may be sent.
      int status = 1;
    
      EasSettings.Eventlog.i(context, TAG, "provision invoked... ( " + useProvision + " )");
    
      if (useProvision) {
        ProvisionJob provisionJob = new ProvisionJob(context);
        provisionJob.setCurrentCreateAccount();
        // 1 continues. 451 gets one more attempt with a new job. 500 skips provisioning, sends
        // device information and reports 1 whatever useSettings is. Any other status is returned
        // at once.
        status = provisionJob.run();
        if (status == 1) {
        } else if (status == 451) {
            // Provision once more
            ProvisionJob provisionJob2 = new ProvisionJob(context);
            provisionJob2.setCurrentCreateAccount();
            status = provisionJob2.run();
            if (status != 1) {
              EasSettings.Eventlog.i(context, TAG, "provision failed...[statusCode=" + status + "]");
              return status;
            }
        } else if (status == 500) {
            runSetDeviceInformation(context, version);
            return 1;
        } else {
            EasSettings.Eventlog.i(context, TAG, "provision failed...[statusCode=" + status + "]");
            return status;
        }
      }
    
      if (useSettings) {
        runSetDeviceInformation(context, version);
      }
    
      return status;
    }
    
    private static void runSetDeviceInformation(Context context, String version) {
    
      try {
        // Sent only for protocol 12.0 or later. An unparsable version is logged and skipped, and
        // the job's status is not checked.
        EASVersion easVersion = EASVersion.getInstance(version);
        if (easVersion.compareTo(EASVersion.EAS_12_0) >= 0) {
          SetDeviceInformationJob deviceInformationJob = new SetDeviceInformationJob(context);
          deviceInformationJob.run();
        }
      } catch (EASVersionException version_ex) {
        EasSettings.Eventlog.e(context, TAG, version_ex.toString());
      }
    }
    
    /**
     * @hide Modifies an existing account
     * @param context the context
     * @param accountData complex key-value data of the current account.
     */
    static int modifyAccount(Context context, Properties accountData) {
        // The engine is stopped before the account row changes and started again afterwards.
        EasSettings.Eventlog.i(context, TAG, "modifyAccount invoked...");
        
        // Stop any running service
        SyncEngineService.stop(context);
        
        // Never changed from 1 in this method, so the engine is always restarted and 1 is
        // returned.
        int status = 1;
        String currentAccountUuid = accountData.getProperty("account_uuid");
        String emailAdrs = accountData.getProperty("email_address");
        String userId = accountData.getProperty("user_id");
        String password = accountData.getProperty("password");
        String hostName = accountData.getProperty("host");
        String domain = accountData.getProperty("domain");
        String version = accountData.getProperty("protocol_version");
        String serverAsVer = accountData.getProperty("server_as_version");
        String userDevType = accountData.getProperty("user_device_type");
        boolean ssl = accountData.getProperty("use_ssl") != null;
        boolean useSdCardForCache = accountData.getProperty("use_sdcard") != null;
        boolean useClientCertificate = accountData.getProperty(
                "use_client_cert") != null;
        
        // Save host URL and SSL mode to the Accounts storage.
        EmailProvider.Accounts.modifyAccount(context, emailAdrs, userId,
                password, hostName, domain, ssl, useSdCardForCache, version,
                serverAsVer, currentAccountUuid, useClientCertificate, userDevType);
        if (status == 1) {
            SyncEngineService.start(context);
        }
        
        return status;
    }
    
    /**
     * Local binder type returned from onBind; it is usable only within this process.
     */
    public class LocalBinder extends Binder {
        
        public SyncControllerService getService() {
            
            // Gives bound callers direct access to this running instance.
            return SyncControllerService.this;
        }
    }
    
    public static final class Intents extends EasIntents {
        
        public static final class Action extends EasIntents.Action {
            
            /**
             * Action strings for controlling the ping. The other actions in this service are
             * compared as string literals in handleMessage.
             */
            public static final String ABORT_PING = "com.rentebex.sonyericsson.mail.intent.action.ABORT_PING";
            public static final String START_PING = "com.rentebex.sonyericsson.mail.intent.action.START_PING";
        }
    }
    
}
