package com.rentebex.sonyericsson.mail.engine;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.Utility;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustManagerFactory;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasIntents;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.james.mime4j.decoder.DecoderUtil;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the engine and the screens: storage and network state, notifications
 * and broadcasts, SQL fragments, database drops, and the e-mail age and truncation rules that the
 * policy imposes.
 */
public final class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Internal storage with less free space than this (5 MB) counts as low.
     */
    private static final long LOW_STORAGE_THRESHOLD = 5 * 1024 * 1024;

    /**
     * Default preference that records that the account was dropped by an upgrade.
     */
    private static final String PREF_UPGRADE_ACCOUNT = "upgrade_account_flag";

    /**
     * Truncation codes offered on the download size screen (EasSettings.SyncSettings
     * TRUNCATION_OVER_512 .. TRUNCATION_NONE), in the order of R.array.email_download_size.
     */
    private static final String[] DOWNLOAD_SIZES = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };

    /**
     * Body bytes kept by each truncation code 0..8; code 9 keeps the whole body.
     */
    private static final int[] TRUNCATION_BYTES = {
            0, 512, 1024, 2048, 5120, 10240, 20480, 51200, 102400
    };

    private Utils() {
    }

    // ---------------------------------------------------------------------------------------
    // SQL fragments
    // ---------------------------------------------------------------------------------------

    /**
     * Appends the values separated by commas, e.g. {3, 5} gives "3,5".
     */
    public static void appendAsCsv(StringBuilder sb, long[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]);
        }
    }

    public static void appendAsCsv(StringBuilder sb, Long[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i].longValue());
        }
    }

    public static void appendAsCsv(StringBuilder sb, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]);
        }
    }

    /**
     * Strings are appended as SQL literals, so {"a", "o'1"} gives 'a','o''1'.
     */
    public static void appendAsCsv(StringBuilder sb, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            DatabaseUtils.appendEscapedSQLString(sb, values[i]);
        }
    }

    private static String visibleMessages(String selection) {
        String visible = "delete_sync_on_server<>1";
        return TextUtils.isEmpty(selection) ? visible : "(" + selection + ") AND " + visible;
    }

    /**
     * Number of unread messages matching the selection, leaving out the ones deleted locally.
     */
    public static int getUnReadCount(SQLiteDatabase db, String selection) {
        return (int) DatabaseUtils.queryNumEntries(db, Mailbox.MESSAGE_TABLE,
                visibleMessages(selection) + " AND read=0");
    }

    /**
     * The newest message matching the selection under the EmailProvider.BizCenterEmail keys, or
     * null when there is none.
     */
    public static ContentValues getLastEmail(SQLiteDatabase db, String selection) {
        Cursor c = db.query(Mailbox.MESSAGE_TABLE,
                new String[] { "_id", "subject", "display_from", "date_received" },
                visibleMessages(selection), null, null, null, "date_received DESC", "1");
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put(EmailProvider.BizCenterEmail.LAST_EMAIL_ID, c.getLong(0));
            values.put(EmailProvider.BizCenterEmail.LAST_EMAIL_SUBJECT, c.getString(1));
            values.put(EmailProvider.BizCenterEmail.LAST_EMAIL_SENDER, c.getString(2));
            values.put(EmailProvider.BizCenterEmail.LAST_EMAIL_TIMESTAMP, c.getLong(3));
            return values;
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Storage
    // ---------------------------------------------------------------------------------------

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEnoughInternalMemory() {
        return Utility.getFreeInternalStorageSpace() >= LOW_STORAGE_THRESHOLD;
    }

    /**
     * Throws when the internal storage the databases live on is low.
     */
    public static void checkStorageSpace() throws Exceptions.StorageLowException {
        if (!isEnoughInternalMemory()) {
            throw new Exceptions.StorageLowException();
        }
    }

    /**
     * Files are handed to the media scanner only while the policy does not ask for encrypted
     * storage, since the scanner cannot read encrypted files.
     */
    public static boolean useMediaScan(Context context) {
        PolicyPreferences pref = PolicyPreferences.getDefault(context);
        return !pref.getAccoutPolicy().encryptStorage && !pref.getDevicePolicy().encryptStorage;
    }

    /**
     * Scans the file; the listener, when given, gets the content Uri and the user data.
     */
    public static void mediaScan(Context context, String path,
            EmMediaScannerNotifier.EmMediaScanCompleteListener listener, Object userData) {
        new EmMediaScannerNotifier(context, path, listener, userData);
    }

    // ---------------------------------------------------------------------------------------
    // Network and device state
    // ---------------------------------------------------------------------------------------

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isRoaming();
    }

    /**
     * Automatic sync needs both the master sync switch and background data.
     */
    public static boolean isAutoSync(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return ContentResolver.getMasterSyncAutomatically()
                && (cm == null || cm.getBackgroundDataSetting());
    }

    /**
     * Automatic sync is on and the engine has not been stopped for it.
     */
    public static boolean isRunnableAutoSync(Context context) {
        return isAutoSync(context) && SyncEngineService.isAutoSyncRunnableSync();
    }

    /**
     * True when the platform calendar provider is installed.
     */
    public static boolean isBuildInCalendarApp(ContentResolver cr) {
        ContentProviderClient client = cr.acquireContentProviderClient(CalendarContract.AUTHORITY);
        if (client == null) {
            return false;
        }
        client.release();
        return true;
    }

    /**
     * Notes sync needs protocol 14.0 or later.
     */
    public static boolean isNoteAble(Context context) throws Account.AccountNotReadyException {
        EASVersion version = Account.getDefault(context).getProtocolVersion();
        return version != null && version.compareTo(EASVersion.EAS_14_0) >= 0;
    }

    /**
     * True while the policy password has to be set before the engine may work.
     */
    public static boolean isProvisionLock(Context context) {
        return PolicyPreferences.getDefault(context).getPasswordLock();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Certificates of a server the user chose to trust go into the application's key store.
     */
    public static void installCertificates(Context context, X509Certificate[] certs) {
        TrustManagerFactory.initialize(context.getApplicationContext());
        try {
            TrustManagerFactory.addCertificateChain("alias", certs);
        } catch (CertificateException e) {
            Log.e(TAG, "Cannot install the certificates", e);
        }
    }

    /**
     * The host (with its port, if any) of the X-MS-Location header of a 451 reply, or null.
     */
    public static String checkRedirectHost(HttpResponse response) {
        Header location = response.getLastHeader("X-MS-Location");
        if (location == null) {
            return null;
        }
        try {
            URI uri = new URI(location.getValue().trim());
            String host = uri.getHost();
            if (host == null || uri.getPort() == -1) {
                return host;
            }
            return host + ":" + uri.getPort();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Receivers
    // ---------------------------------------------------------------------------------------

    public static void enableIntentReceiver(Context context) {
        setIntentReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableIntentReceiver(Context context) {
        setIntentReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setIntentReceiverState(Context context, int state) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, IntentReceiver.class), state, PackageManager.DONT_KILL_APP);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications and broadcasts
    // ---------------------------------------------------------------------------------------

    private static void postNotification(Context context, int id, String title, String text,
            Intent intent, int flags) {
        Notification notification = new Notification(R.drawable.stat_notify_warning, title,
                System.currentTimeMillis());
        notification.flags |= flags;
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notification.setLatestEventInfo(context, title, text,
                PendingIntent.getActivity(context, 0, intent, 0));
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /**
     * Engine alert that opens the sync screen.
     */
    public static void notifyMessage(Context context, String title, String message) {
        postNotification(context, EasConstants.NotificationIds.ENGINE_ALERT, title, message,
                new Intent(EasIntents.Action.START_SYNC_UI), Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * Stays until the storage is OK again (clearNotification with STORAGE_LOW).
     */
    public static void notifyStorageLow(Context context) {
        postNotification(context, EasConstants.NotificationIds.STORAGE_LOW,
                context.getString(R.string.app_name), context.getString(R.string.lack_storage_space),
                new Intent(EasIntents.Action.START_SYNC_UI), Notification.FLAG_ONGOING_EVENT);
    }

    /**
     * Stays until the policy password is set; it opens the provision lock screen.
     */
    public static void notifyProvisionMessage(Context context) {
        postNotification(context, EasConstants.NotificationIds.PROVISION_LOCK,
                context.getString(R.string.provision_notification_title),
                context.getString(R.string.provision_notification_message),
                new Intent(EasIntents.Action.START_PROVISION_LOCK), Notification.FLAG_NO_CLEAR);
    }

    public static void clearNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void notifySyncStatus(Context context) {
        context.sendBroadcast(new Intent(EasIntents.Action.NOTIFY_SYNC_STATUS));
        context.getContentResolver().notifyChange(EmailProvider.BizCenterSyncStatus.CONTENT_URI, null);
    }

    /**
     * Tells listeners that an account now exists (true) or was removed (false).
     */
    public static void notifiyAccount(Context context, boolean exists) {
        Intent intent = new Intent(EasIntents.Action.NOTIFY_ACCOUNT);
        intent.putExtra(EasIntents.Key.KEY_ACCOUNT_STATUS, exists);
        context.sendBroadcast(intent);
        context.getContentResolver().notifyChange(EmailProvider.BizCenterAccount.CONTENT_URI, null);
    }

    /**
     * Tells listeners that the newest mail or the unread count may have changed. Folder kinds
     * other than mail are ignored.
     */
    public static void notifiyLastEmail(Context context, int folderKind) {
        if (folderKind != EasConstants.FolderKinds.MAIL) {
            return;
        }
        context.sendBroadcast(new Intent(EasIntents.Action.NOTIFY_LAST_MAIL));
        context.getContentResolver().notifyChange(EmailProvider.BizCenterEmail.CONTENT_URI, null);
    }

    public static void notifiyEvent(Context context) {
        context.sendBroadcast(new Intent(EasIntents.Action.NOTIFY_EVENT));
    }

    public static void sendItemChangesOccurred(Context context, int folderKind, long folderRowId,
            int nAddedItems, int nUpdatedItems, int nDeletedItems) {
        Intent intent = new Intent(EasIntents.Action.ITEM_CHANGES_OCCURRED);
        intent.putExtra(EasIntents.Key.FOLDER_KIND, folderKind);
        intent.putExtra(EasIntents.Key.FOLDER_ROWID, folderRowId);
        intent.putExtra(EasIntents.Key.N_ADDED_ITEMS, nAddedItems);
        intent.putExtra(EasIntents.Key.N_UPDATED_ITEMS, nUpdatedItems);
        intent.putExtra(EasIntents.Key.N_DELETED_ITEMS, nDeletedItems);
        context.sendBroadcast(intent);
    }

    /**
     * A message was saved, sent or moved back: the drafts and outbox lists refresh.
     */
    public static void sendItemChangesOccurredOnDraftOrOutbox(Context context) {
        ContentResolver cr = context.getContentResolver();
        int[] types = { EasConstants.FolderTypes.DEFAULT_DRAFT, EasConstants.FolderTypes.DEFAULT_OUTBOX };
        for (int type : types) {
            long rowId = EasUtils.getFolderRowIdByType(cr, EasConstants.FolderKinds.MAIL, type);
            if (rowId != -1) {
                sendItemChangesOccurred(context, EasConstants.FolderKinds.MAIL, rowId, 0, 1, 0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dropping data
    // ---------------------------------------------------------------------------------------

    /**
     * Drops every table and view except the ones named in keep (null keeps none) and SQLite's and
     * Android's own. Triggers and indexes go with their tables.
     */
    public static void dropDatabaseTablesOrViews(SQLiteDatabase db, String[] keep) {
        Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table','view')"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name<>'android_metadata'", null);
        try {
            while (c.moveToNext()) {
                String name = c.getString(1);
                boolean kept = false;
                for (int i = 0; keep != null && i < keep.length; i++) {
                    kept |= name.equals(keep[i]);
                }
                if (!kept) {
                    db.execSQL("DROP " + ("view".equals(c.getString(0)) ? "VIEW" : "TABLE")
                            + " IF EXISTS \"" + name + "\"");
                }
            }
        } finally {
            c.close();
        }
    }

    public static void dropDatabase(Context context, String name) {
        context.deleteDatabase(name);
    }

    /**
     * Clears the named preference files (null names none) and, if asked, the default preferences.
     */
    public static void clearSharedPreferences(Context context, String[] names, boolean clearDefault) {
        for (int i = 0; names != null && i < names.length; i++) {
            context.getSharedPreferences(names[i], Context.MODE_PRIVATE).edit().clear().commit();
        }
        if (clearDefault) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Upgrade
    // ---------------------------------------------------------------------------------------

    /**
     * An account of this application is still registered with the platform although its data is
     * gone, and the upgrade has not been recorded yet.
     */
    public static boolean isAccountNeededForUpgrade(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return !prefs.getBoolean(PREF_UPGRADE_ACCOUNT, false)
                && AccountManager.get(context).getAccountsByType(EasIntents.ACCOUNT_MANAGER_TYPE).length > 0;
    }

    public static void saveFlagForUpgrade(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_UPGRADE_ACCOUNT, true).commit();
    }

    // ---------------------------------------------------------------------------------------
    // Local folders
    // ---------------------------------------------------------------------------------------

    public static void addDefaultNoteFolder(Context context) {
        addLocalFolder(context, EasNotes.Folders.CONTENT_URI, EasConstants.FolderKinds.NOTES,
                EasConstants.FolderTypes.DEFAULT_NOTES, context.getString(R.string.my_note));
    }

    public static void addDefaultTaskFolder(Context context) {
        addLocalFolder(context, EasTasks.Folders.CONTENT_URI, EasConstants.FolderKinds.TASKS,
                EasConstants.FolderTypes.DEFAULT_TASKS, context.getString(R.string.my_task));
    }

    /**
     * A folder the server does not know, like the drafts folder EmailProvider makes.
     */
    private static void addLocalFolder(Context context, android.net.Uri uri, int kind, int type,
            String name) {
        ContentValues cv = new ContentValues();
        cv.put("auto_sync", 0);
        cv.put("folder_id", UUID.randomUUID().toString());
        cv.put("parent_id", "0");
        cv.put("display_name", name);
        cv.put("folder_type", type);
        cv.put("folder_kind", kind);
        context.getContentResolver().insert(uri, cv);
    }

    // ---------------------------------------------------------------------------------------
    // E-mail age and truncation rules
    // ---------------------------------------------------------------------------------------

    /**
     * Truncation codes for the download size list, as strings.
     */
    public static String[] getDownloadSizeArray() {
        return DOWNLOAD_SIZES.clone();
    }

    /**
     * Whether the sync filter (0 = all, 1 = one day .. 5 = one month) stays within the policy's
     * maximum age, where a maximum of 0 means no limit.
     */
    public static boolean isAbleEmailAge(int filter, int maxEmailAgeFilter) {
        return maxEmailAgeFilter == 0 || (filter != 0 && filter <= maxEmailAgeFilter);
    }

    /**
     * Whether the truncation code keeps no more body than the policy allows. maxSizeKB is -1 for
     * no limit and 0 for headers only.
     */
    public static boolean isAbleTruncateSize(int truncation, int maxSizeKB) {
        if (maxSizeKB == -1) {
            return true;
        }
        if (truncation < 0 || truncation >= TRUNCATION_BYTES.length) {
            return false;
        }
        return TRUNCATION_BYTES[truncation] <= maxSizeKB * 1024L;
    }

    /**
     * Narrows the mail sync filter to the policy's maximum age when it is wider.
     */
    public static void setToUseExactEmailAge(Context context, int filter, int maxEmailAgeFilter) {
        if (!isAbleEmailAge(filter, maxEmailAgeFilter)) {
            EasSettings.SyncSettings.setFilter(context, EasConstants.FolderKinds.MAIL, maxEmailAgeFilter);
        }
    }

    /**
     * Lowers the mail truncation to the largest code the policy allows. maxSize is in bytes as the
     * account stores it (-1 for no limit).
     */
    public static void setToUseExactEmailTruncateSize(Context context, int truncation, int maxSize) {
        int maxSizeKB = maxSize > 0 ? maxSize / 1024 : maxSize;
        if (isAbleTruncateSize(truncation, maxSizeKB)) {
            return;
        }
        for (int code = TRUNCATION_BYTES.length - 1; code >= 0; code--) {
            if (isAbleTruncateSize(code, maxSizeKB)) {
                EasSettings.SyncSettings.setTruncation(context, EasConstants.FolderKinds.MAIL, code);
                return;
            }
        }
    }

    /**
     * An S/MIME message (signed or encrypted) that has not been processed on the device yet.
     */
    public static boolean isAbleToFetchSMIME(int messageType, int smimeFlags) {
        return (messageType == EasEmail.Messages.SMIME_SECURED_MESSAGE
                || messageType == EasEmail.Messages.SMIME_SIGNED_MESSAGE)
                && smimeFlags == EasEmail.Messages.SMIME_FLAGS_UNKNOWN;
    }

    // ---------------------------------------------------------------------------------------
    // Error messages
    // ---------------------------------------------------------------------------------------

    /**
     * Text for a job result: an HTTP status, an EAS global status or one of
     * EasConstants.GeneralErrors.
     */
    public static String getErrorMessage(Context context, int status) {
        return context.getString(getErrorMessageId(status));
    }

    static int getErrorMessageId(int status) {
        switch (status) {
            case EasConstants.PARTIAL_SUCCESS: return R.string.partial_success_error;
            case -1: return R.string.error_network_disconnect;
            case -2: return R.string.error_network_timeout;
            case -3: return R.string.error_unknown_host;
            case -4: return R.string.error_ssl;
            case -5: return R.string.error_unsupported_eas_version;
            case -6: return R.string.error_protocol;
            case -7:
            case -8:
            case 449:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144: return R.string.error_provisioning_needed;
            case -12: return R.string.connection_shutdown_error;
            case -13: return R.string.malformed_url_error;
            case -14: return R.string.general_protocol_error;
            case -15: return R.string.http_protocol_error;
            case -16: return R.string.general_io_failure_error;
            case -100: return R.string.error_sd_not_insert;
            case -101: return R.string.lack_storage_space;
            case -104: return R.string.download_failed_storage_low_message;
            case -105: return R.string.disallowed_by_policy_error;
            case -106: return R.string.out_of_memory_error;
            case -107:
            case 177: return R.string.error_too_manay_partnerships;
            case -999: return R.string.error_eas_client_error;
            case 129:
            case 145: return R.string.device_is_blocked_for_this_user;
            case 400: return R.string.error_bad_request;
            case 401: return R.string.error_authorization_refused;
            case 403: return R.string.error_synchronization_disable;
            case 404: return R.string.error_uri_not_found;
            case 451: return R.string.error_autodiscover_redirection;
            case 500: return R.string.error_internal_server;
            case 501: return R.string.error_not_implemented;
            case 502: return R.string.error_server_not_found;
            case 503: return R.string.error_too_many_user;
            case 504: return R.string.error_cannot_connect_server;
            case 507: return R.string.error_user_mailbox_full;
            default: return R.string.error_unknown;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Header and body text
    // ---------------------------------------------------------------------------------------

    /**
     * RFC 2047 encoded words ("=?charset?B|Q?text?=") in header values.
     */
    public static final class RFC2047 {
        private static final Pattern ENCODED_WORD =
                Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");
        private static final String SPECIALS = "()<>[]:;@\\,\".";

        private RFC2047() {
        }

        /**
         * Decodes the encoded words of an unstructured value such as a subject. Whitespace between
         * two encoded words is dropped; words in an unknown charset and malformed ones stay as
         * they are.
         */
        public static String decodeText(String text) {
            return decode(text, false);
        }

        /**
         * Like decodeText for an address list, but a decoded display name stays one quoted word,
         * so "=?UTF-8?Q?Doe=2C_John?= <j@x>" gives "\"Doe, John\" <j@x>" and still parses as a
         * single address.
         */
        public static String decodeAddress(String address) {
            return decode(address, true);
        }

        private static String decode(String text, boolean address) {
            if (text == null || text.indexOf("=?") < 0) {
                return text;
            }
            String unfolded = text.replaceAll("\r?\n(?=[ \t])", "");
            Matcher m = ENCODED_WORD.matcher(unfolded);
            StringBuilder out = new StringBuilder(unfolded.length());
            StringBuilder run = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Charset charset = null;
            boolean inRun = false;
            boolean inQuotes = false;
            int pos = 0;
            while (m.find()) {
                String gap = unfolded.substring(pos, m.start());
                if (!inRun || gap.trim().length() > 0) {
                    charset = flush(run, bytes, charset);
                    appendRun(out, run, address, inQuotes);
                    inQuotes = copyTracking(out, gap, inQuotes);
                }
                inRun = true;
                Charset wordCharset = charsetOf(m.group(1));
                if (wordCharset == null) {
                    charset = flush(run, bytes, charset);
                    run.append(m.group());
                } else {
                    if (!wordCharset.equals(charset)) {
                        flush(run, bytes, charset);
                    }
                    charset = wordCharset;
                    String encoded = m.group(3);
                    byte[] decoded = "B".equalsIgnoreCase(m.group(2))
                            ? DecoderUtil.decodeBase64(encoded)
                            : DecoderUtil.decodeBaseQuotedPrintable(encoded.replace("_", "=20"));
                    bytes.write(decoded, 0, decoded.length);
                }
                pos = m.end();
            }
            flush(run, bytes, charset);
            appendRun(out, run, address, inQuotes);
            copyTracking(out, unfolded.substring(pos), inQuotes);
            return out.toString();
        }

        /**
         * The charset of an encoded word (an RFC 2231 language suffix is dropped), or null when
         * Java has none of that name.
         */
        private static Charset charsetOf(String name) {
            int star = name.indexOf('*');
            try {
                return Charset.forName(star < 0 ? name : name.substring(0, star));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Adjacent words in one charset are decoded as one byte sequence, so a character split
         * across two words comes out whole.
         */
        private static Charset flush(StringBuilder run, ByteArrayOutputStream bytes, Charset charset) {
            if (bytes.size() > 0) {
                run.append(new String(bytes.toByteArray(), charset));
                bytes.reset();
            }
            return null;
        }

        private static void appendRun(StringBuilder out, StringBuilder run, boolean address,
                boolean inQuotes) {
            if (run.length() == 0) {
                return;
            }
            String decoded = run.toString();
            run.setLength(0);
            if (!address) {
                out.append(decoded);
                return;
            }
            boolean special = false;
            for (int i = 0; i < decoded.length() && !special; i++) {
                special = SPECIALS.indexOf(decoded.charAt(i)) >= 0;
            }
            String escaped = decoded.replace("\\", "\\\\").replace("\"", "\\\"");
            if (inQuotes) {
                out.append(escaped);
            } else if (special) {
                out.append('"').append(escaped).append('"');
            } else {
                out.append(decoded);
            }
        }

        /**
         * Copies plain text and returns whether a quoted string is still open after it.
         */
        private static boolean copyTracking(StringBuilder out, String plain, boolean inQuotes) {
            for (int i = 0; i < plain.length(); i++) {
                char ch = plain.charAt(i);
                if (inQuotes && ch == '\\' && i + 1 < plain.length()) {
                    out.append(ch);
                    ch = plain.charAt(++i);
                } else if (ch == '"') {
                    inQuotes = !inQuotes;
                }
                out.append(ch);
            }
            return inQuotes;
        }
    }

    /**
     * Plain text of an HTML body for the one-line preview of the mail list.
     */
    public static final class HTMLCleaner {
        /** Parts that show nothing; an unclosed one (the body may be cut) runs to the end. */
        private static final Pattern HIDDEN = Pattern.compile(
                "(?is)<!--.*?(?:-->|$)|<(head|style|script|title)\\b.*?(?:</\\1\\s*>|$)");
        private static final Pattern BLOCK = Pattern.compile(
                "(?i)<\\s*/?\\s*(br|p|div|tr|td|li|h[1-6]|table|blockquote|hr)\\b[^>]*>");
        private static final Pattern TAG = Pattern.compile("<[^>]*(?:>|$)");
        private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

        private HTMLCleaner() {
        }

        /**
         * Drops comments, head, style and script parts and all tags (block tags leave a space),
         * decodes entities and collapses whitespace. Never null.
         */
        public static String clean(String html) {
            if (html == null) {
                return "";
            }
            String text = HIDDEN.matcher(html).replaceAll(" ");
            text = BLOCK.matcher(text).replaceAll(" ");
            text = TAG.matcher(text).replaceAll("");
            Matcher m = ENTITY.matcher(text);
            StringBuffer sb = new StringBuffer(text.length());
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(entity(m.group(1), m.group())));
            }
            m.appendTail(sb);
            return sb.toString().replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
        }

        private static String entity(String name, String raw) {
            if (name.charAt(0) == '#') {
                try {
                    int cp = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    return new String(Character.toChars(cp));
                } catch (IllegalArgumentException e) {
                    return raw;
                }
            }
            if ("amp".equals(name)) return "&";
            if ("lt".equals(name)) return "<";
            if ("gt".equals(name)) return ">";
            if ("quot".equals(name)) return "\"";
            if ("apos".equals(name)) return "'";
            if ("nbsp".equals(name)) return " ";
            return raw;
        }
    }
}
