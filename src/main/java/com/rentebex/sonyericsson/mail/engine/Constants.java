package com.rentebex.sonyericsson.mail.engine;

/**
 * Common constants for engine bundle.
 *
 */
public class Constants {
    /**
     * Constants for debugging.
     */
    public static final boolean DEBUG = false;
    /**
     * Enable engine status notification.
     */
    public static final boolean SHOW_ENGINE_STATUS = false;
    /**
     * Debug logging.
     */
    public static final String TAG = Constants.class.getSimpleName();
    /**
     * Vendor name.
     */
    public static final String VENDOR_NAME = "Rentebex";
    /**
     * Version of Rentebex engine.
     */
    public static final String ENGINE_VERSION = "1.0";
    /**
     * Device type of this phone.
     */
    public static final String DEVICE_TYPE = "Android";
    /**
     * Default device id.
     */
    public static final String DEFAULT_DEVICE_ID = "000000000000000";
    /**
     * SDCard directory prefix.
     */
    public static final String SDCARD_DIR_PREFIX = VENDOR_NAME + "Mail";
    /**
     * Max size for device id.
     */
    public static final int MAX_DEVICE_ID_LENGTH = 16;
    /**
     * Max size for device type.
     */
    public static final int MAX_DEVICE_TYPE_LENGTH = 16;
    /**
     * Max window size for sync command.
     */
    public static final int MAX_SYNC_WINDOW_SIZE = 56;

    /**
     * Prefix marking a folder whose sync failed.
     */
    public static final String SYNC_FAIL_FOLDER_PREFIX = "rentebex:contaminated";

    /**
     * Enables logging to a file.
     */
    public static final boolean USE_FILE_LOG = DEBUG;

    /**
     * Doubles the sync window size for debugging.
     */
    public static final boolean DOUBLE_SYNC_WINDOW_SIZE = DEBUG;

    /**
     * Fetch whole body together with inline attachments.
     */
    public static final boolean FETCH_WHOLE_BODY_WITH_INLINE_ATTACHMENTS = true;

    /**
     * Sync whole body together with inline attachments.
     */
    public static final boolean SYNC_WHOLE_BODY_WITH_INLINE_ATTACHMENTS = false;

    /**
     * Fetch header together with whole body.
     */
    public static final boolean FETCH_HEADER_WITH_WHOLE_BODY = DEBUG;

    /**
     * Use command helper instead of command
     */
    public static final boolean USE_COMMAND_HELPER = DEBUG;

    /**
     * This flag indicates whether old uri format should be used.
     */
    public static final boolean USE_OLD_URI_FORMAT = true;

    /**
     * Indicating whether GZIP compression is supported when communicating with http server.
     */
    public static final boolean SUPPORT_GZIP_COMPRESSION = DEBUG;

    /**
     * Enables protocol logging.
     */
    public static final boolean ENABLE_PROTOCOL_LOG = DEBUG;

    /**
     * Log values. In release, no log is set out. But you get into trouble,
     * change debug mode.
     */
    public static final boolean LOGD = DEBUG;
    /**
     * Every log flag follows DEBUG, so all of them are false in a release build. As static final
     * booleans they are compile-time constants. The compiler can drop code guarded by them, and
     * classes using them must be recompiled when DEBUG changes.
     */
    public static final boolean LOGV = DEBUG;
    /**
     * Separate from LOGV so the most detailed output can be guarded on its own, though it
     * currently has the same value.
     */
    public static final boolean LOGVV = DEBUG;
    public static final boolean LOGW = DEBUG;
    public static final boolean LOGE = DEBUG;
    /**
     * Like the flags above, it changes only by editing DEBUG.
     */
    public static final boolean LOGP = DEBUG;

    /**
     * Whether policies negotiated with a server are applied.
     */
    public static final boolean APPLY_POLICIES = true;

    /**
     * Whether provisioning is allowed.
     */
    public static final boolean ALLOW_PROVISIONING = true;

    /**
     * Default sync enabled.
     */
    public static final boolean DEFAULT_SYNC_ENABLED = false;
    /********************************************************************************************
     *
     * Private preference keys definitions.
     *
     ********************************************************************************************/
    /**
     * Preference key for email sync status.
     */
    public static final String PREF_BEFORE_EMAIL_SYNC_STATUS = "preference_before_email_sync_status";
    /**
     * Preference key for contacts sync status.
     */
    public static final String PREF_BEFORE_CONTACTS_SYNC_STATUS = "preference_before_contacts_sync_status";
    /**
     * Preference key for calendar sync status.
     */
    public static final String PREF_BEFORE_CALENDAR_SYNC_STATUS = "preference_before_calendar_sync_status";

    /**
     * Preference key for tasks sync status.
     */
    public static final String PREF_BEFORE_TASKS_SYNC_STATUS = "preference_before_tasks_sync_status";

    /**
     * Sync interval in minutes for suspended folders.
     */
    public static final int SUSPENDED_FOLDER_SYNC_INTERVAL_MINUTES = 60;
}
