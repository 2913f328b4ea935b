package com.rentebex.sonyericsson.mail.platform;

public final class EasConstants {

    /**
     * Compile-time constants are copied into every class that reads them, so a change needs those
     * classes rebuilt too. An if on a false constant lets the compiler drop the guarded logging,
     * so debug, verbose and info stay off while errors and warnings stay on.
     */
    public static final boolean LOGD = false, LOGV = false, LOGVV = false,
            LOGI = false, LOGE = true, LOGW = true;

    /**
     * Application package name.
     */
    public static final String PACKAGE_NAME =
            "com.rentebex.sonyericsson.mail";

    // First ids of the notification ranges per module
    private static final int NOTIFICATION_ENGINE_FIRST = 0;
    /**
     * Each module gets a block of 100 ids starting at these values: engine 0 to 99, calendar 100
     * to 199, tasks 200 and up.
     */
    private static final int NOTIFICATION_CALENDAR_FIRST = 100;
    private static final int NOTIFICATION_TASKS_FIRST = 200;

    // ----------------------------------------------------------------------------------
    public static final class NotificationIds {
        /**
         * Engine notification ids must stay between 1 and 99 so they never collide with the
         * calendar and tasks blocks.
         */
        public static final int NEW_MAIL = 1;
        public static final int STORAGE_LOW = 2;
        public static final int ENGINE_ALERT = 3;
        public static final int PROVISION_LOCK = 4;
        public static final int PASSWORD_ENGINE_ALERT = 5;

        /**
         * Calendar and tasks ids are written as literals, not derived from the range starts. If a
         * range start moves, update these by hand.
         */
        public static final int CALENDAR_ALERT = 101;
        public static final int TASKS_ALERT = 201;

        private NotificationIds() {
            //block construction
        }
    }
    // ----------------------------------------------------------------------------------
    
    public static final int SYNC_MODE_MANUAL = 0;
    public static final int SYNC_MODE_AUTO = 1;
    
    public static final int SYNC_MODE_SUSPEND = 2;
    
    /**
     * Shared result codes: 1 is full success and 2 is partial success.
     */
    public static final int SUCCESS = 1, PARTIAL_SUCCESS = 2;
    /**
     * Body truncation limits grow with the operation: 5*1024 = 5120 for search, 10*1024 = 10240
     * for sync and 500*1024 = 512000 for fetch.
     */
    public static final int TRUNCATION_SIZE_FOR_SEARCH = 5*1024;
    public static final int TRUNCATION_SIZE_FOR_SYNC = 10*1024;
    public static final int TRUNCATION_SIZE_FOR_FETCH = 500*1024;
    public static final String DEFAULT_CONTACTS_GROUP = "Exchange Contacts";
    public static final String MAIL_SEARCH_FOLDER_ID = "rentebex:search_folder";
    public static final int STAR_MARK_ENABLE = 1;
    public static final int STAR_MARK_DISABLE = 0;
    /**
     * In EAS a sync key of "0" asks the server to start a fresh sync state, so a stored key reset
     * to this value forces a full resync.
     */
    public static final String INITIAL_SYNC_KEY = "0";
    
    private EasConstants() {

    }

    /**
     * Folder kinds are numbered apart from FolderTypes. Here INVALID is -1, while in FolderTypes 0
     * is INVALID and 4 is the deleted-items folder, not calendar. Never pass one kind of value
     * where the other is expected.
     */
    public static final class FolderKinds {
        public static final int INVALID = -1;
        public static final int GENERIC = 1;
        public static final int MAIL = 2;
        public static final int CONTACTS = 3;
        public static final int CALENDAR = 4;
        public static final int TASKS = 5;
        public static final int NOTES = 6;
        public static final int JOURNAL = 7;
        public static final int RECIPIENT_INFO = 8;
        
        private FolderKinds() {
            //block construction
        }
    }
    
    /**
     * A fetch gets a single attempt, a sync gets ten, and every other command gets three.
     */
    public static final int MAX_SYNC_TRY_COUNT = 10;
    public static final int MAX_FETCH_TRY_COUNT = 1;
    public static final int DEFAULT_MAX_TRY_COUNT = 3;
    public static final String LICENSE_KEY = "license-key";

    /**
     * These are the numeric status codes the server returns, so keep them exactly as they are.
     * Declaration order does not follow numeric order.
     */
    public static final class EASGlobalErrorStatus {

        /**
         * Indicates that the device is not allowed to access the server under the policy
         * associated with the user account.
         */
        public static final int DEVICE_IS_BLOCKED_FOR_THIS_USER = 129;

        /**
         * Indicates that the policy key has been corrupted, changed or it has become invalid for
         * other reasons.
         */
        public static final int INVALID_POLICY_KEY = 144;

        /**
         * Indicates that a legacy mobile device is attempting to connect while the server
         * administrator requires the account to be run under a strict device provisioning policy.
         */
        public static final int LEGACY_DEVICE_ON_STRICT_POLICY = 141;

        /**
         * Indicates that the server does not have a policy for this user.
         */
        public static final int DEVICE_NOT_PROVISIONED = 142;

        /**
         * Indicates that a remote wipe request was received.
         */
        public static final int REMOTE_WIPE_REQUESTED = 140;

        /**
         * Indicates that a policy update was received by the server.
         */
        public static final int POLICY_REFRESH = 143;

        /**
         * Indicates that either the user is not allowed to provision externally managed devices
         * i.e. third-party devices, or the third-party device is blocked by an administrative
         * decision, such as when the mobile device ID is included in the results of a blocked
         * devices quest.
         */
        public static final int EXTERNALLY_MANAGED_DEVICES_NOT_ALLOWED = 145;
        
        /**
         * Check whether it is a provision error
         * 
         * @param extrStatus EAS global error
         * @return true if it is a provision error, otherwise false
         */
        public static boolean isProvisionError(int extrStatus) {
            // Only 140, 141, 142, 143 and 144 count as provision errors. 129, 145 and 177 return
            // false, so callers must handle those on their own.
            switch (extrStatus) {

                case REMOTE_WIPE_REQUESTED:
                case LEGACY_DEVICE_ON_STRICT_POLICY:
                case DEVICE_NOT_PROVISIONED:
                case POLICY_REFRESH:
                case INVALID_POLICY_KEY:
                    return true;
            }
            return false;
        }

        /**
         * Indicates that the user has reached the maximum number of device partnerships.
         */
        public static final int MAXIMUM_DEVICES_REACHED = 177;

        private EASGlobalErrorStatus() {
            //block construction
        }
    }

    /**
     * 449 asks the client to provision again and 451 carries a redirect to another server. Both
     * are EAS-specific HTTP codes, not general HTTP ones.
     */
    public static final class HttpResponseStatus {
        public static final int COMMAND_SUCCEEDED = 200;

        public static final int SYNCHRONIZATION_DISBALED = 403;

        public static final int BAD_REQUEST = 400;

        public static final int AUTHORIZATION_REFUSED = 401;

        public static final int PROVISIONING_REQUIRED = 449;

        public static final int URI_NOT_FOUND = 404;

        public static final int TOO_LARGE_ENTITY = 413;

        public static final int USER_MAILBOX_FULL = 507;

        public static final int INTERNAL_SERVER_ERROR = 500;

        public static final int NOT_IMPLEMENTED = 501;

        public static final int SERVER_NOT_FOUND = 502;

        public static final int TOO_MANY_USER = 503;
 
        public static final int GATEWAY_TIMEOUT = 504;

        public static final int AUTODISCOVER_REDIRECTION = 451;

        private HttpResponseStatus() {
            // block construction
        }
    }

    
    // ///////////////////////////////////////////////////////////////////////////////////
    // FolderSync
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * Represents a status returned from the FolderSync command.
     */
    public static final class FolderSyncCommandStatus {

        /**
         * Indicates that the command was performed successfully.
         */
        public static final int SUCCESS = 1;

        /**
         * Indicates that there was some sort of conflict or the folder hierarchy has changed
         * enough to to require a resynchronization.
         */
        public static final int INVALID_SYNC_KEY = 9;
        
        /**
         * Indicates the request was malformed or could not be processed because a required field 
         * was missing.
         */
        public static final int INCORRECT_REQUEST = 10;

        /**
         * Indicates a server error.
         */
        public static final int SERVER_ERROR = 6;

        /**
         * Indicates that the server timed out.
         */
        public static final int TIME_OUT = 8;

        /**
         * Indicates that the request was not allowed under the currently applied policies on the
         * server.
         */
        public static final int ACCESS_DENIED = 7;
        
        public static final int UNKNOWN_ERROR = 11;
        
        private FolderSyncCommandStatus() {
            // block construction
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////
    // Provision
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * ProvisionCommandStatus values found in XML
     */
    public static final class ProvisionCommandStatus {

        public static final int SUCCESS = 1;

        public static final int PROTOCOL_ERROR = 2;

        public static final int SERVER_ERROR = 3;

        // indicate the policy had been corrupted, changed or it had become invalid for other
        // reasons
        public static final int CORRUPTED_POLICY = 4;

        // Re-use corrupted error for Provisioned String
        public static final int EXTERNALLY_MANAGED = 4;

        /**
         * CORRUPTED_POLICY, EXTERNALLY_MANAGED and PROVISIONED_BY_THIRD_PARTY are all 4, so they
         * cannot be told apart by value. A switch listing more than one of them as case labels
         * will not compile.
         */
        public static final int PROVISIONED_BY_THIRD_PARTY = 4;
        
        /**
         * Other values are shared too: 2 is PROTOCOL_ERROR, PARTIAL_SUCCESS and NO_POLICY, and 3
         * is SERVER_ERROR, UNKNOWN_POLICY_TYPE and UNAPPLIED_POLICY. Which meaning applies depends
         * on the element the status was read from.
         */
        public static final int PARTIAL_SUCCESS = 2;
        
        // indicate there is no policy for this client
        public static final int NO_POLICY = 2;

        // indicate received an unknown enumeration value from the server
        public static final int UNKNOWN_POLICY_TYPE = 3;
        
        // policy was not applied successfully
        public static final int UNAPPLIED_POLICY = 3;
        
        // the current policyKey is different from server
        public static final int WRONG_POLICY_KEY = 5;

        private ProvisionCommandStatus() {

        }

    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Sync
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * Represents a status returned from the Sync command.
     */
    public static final class SyncCommandStatus {

        /**
         * Request executed successfully.
         */
        public static final int SUCCESS = 1;

        /**
         * Invalid synchronization key due to corrupted data.
         */
        public static final int INVALID_SYNC_KEY = 3;

        /**
         * Protocol version mismatch, or invalid/missing XML element(s).
         */
        public static final int PROTOCOL_ERROR = 4;

        /**
         * Sync status values are compared directly with what the server sends. The numbers run
         * from 1 to 16 with no gaps and must not be renumbered.
         */
        public static final int SERVER_ERROR = 5;

        public static final int CONVERSATION_ERROR = 6;

        public static final int VERSION_MISMATCH = 2;

        /**
         * Conflict matching the client and server object (no actual error)
         */
        public static final int CONFLICT_MATCHING = 7;

        /**
         * Object not found
         */
        public static final int OBJECT_NOT_FOUND = 8;

        /**
         * Out of disk space
         */
        public static final int OUT_OF_DISK = 9;

        public static final int NOTIFICATION_GUID_ERROR = 10;

        public static final int PROVISION_REQUIRED = 11;

        public static final int FOLDER_HIERARCHY_CHANGED = 12;

        public static final int EMPTY_REQUEST = 13;

        public static final int OUT_OF_WAIT_INTERVAL = 14;

        public static final int TOO_MANY_FOLDERS_SPECIFIED = 15;
        
        public static final int INDETERMINATE_STATE = 16;

        private SyncCommandStatus() {
            // block construction
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // GetItemEstimate
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * GetItemEstimateCommandStatus values found in XML
     */
    public static final class GetItemEstimateCommandStatus {

        /**
         * Definitions for the GetItemEstimate Command status
         */
        public static final int SUCCESS = 1;

        public static final int INVALID_COLLECTION = 2;

        public static final int INVALID_SYNC_STATE = 3;

        public static final int INVALID_SYNC_KEY = 4;

        private GetItemEstimateCommandStatus() {

        }

    }
    // ///////////////////////////////////////////////////////////////////////////////////
    // MeetingResponse
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * MeetingResponseCommandStatus values found in XML
     */
    public static final class MeetingResponseCommandStatus {

        /**
         * Definitions for the MeetingResponse Command status
         */
        public static final int SUCCESS = 1;

        // provide a error indicate for the meeting request error is invalid
        public static final int INVALID_MEETING_REQUEST = 2;

        // provide error indicate for others
        public static final int ERROR = 3;

        private MeetingResponseCommandStatus() {

        }

    }
    
    // ///////////////////////////////////////////////////////////////////////////////////
    // GetOofInformation & SetOofInformation
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * GetOofInformationCommandStatus values found in XML
     */
    public static final class GetOofCommandStatus {

        public static final int SUCCESS = 1;

        public static final int PROTOCOL_ERROR = 2;

        public static final int ACCESS_DENIED = 3;

        public static final int SERVICE_UNAVAILABLE = 4;

        public static final int INVALID_ARGUMENTS = 5;

        public static final int CONFLICTING_ARGUMENTS = 6;

        private GetOofCommandStatus() {

        }

    }

   
    /**
     * Out-of-office states
     */
    public static final class OofState {
        /**
         * 0 is a real state here (disabled), so 0 cannot be used to mean "not set".
         */
        public static final int DISABLED = 0;

        public static final int GLOBAL = 1;

        public static final int TIME_BASED = 2;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Search
    // ///////////////////////////////////////////////////////////////////////////////////

    /**
     * SearchCommandStatus, mainly used in SearchParser
     */
    public static final class SearchCommandStatus {
        public static final int SUCCESS = 1;

        public static final int PROTOCOL_ERROR = 2;

        public static final int SERVER_ERROR = 3;

        /**
         * Search codes are not in numeric order. 10 is TIME_OUT here and also in
         * SearchUNCCommandStatus, but the two classes otherwise use different meanings for the
         * same numbers.
         */
        public static final int TIME_OUT = 10;

        // used to notify the content indexing is not loaded
        public static final int CONTENT_INDEXING_NOT_LOADED = 9;

        public static final int TOO_COMPLEX_QUERY = 8;

        public static final int BAD_COLLECTION_ID = 11;

        public static final int END_OF_RANGE = 12;

        private SearchCommandStatus() {

        }
    }

    /**
     * SearchUNCCommandStatus, mainly used in SearchParser
     */
    public static final class SearchUNCCommandStatus {
        public static final int SUCCESS = 1;

        public static final int INVALID_REQUEST = 2;

        public static final int SERVER_ERROR = 3;

        public static final int BAD_LINK = 4;

        public static final int ACCESS_DENIED = 5;

        public static final int NO_FILE = 6;

        public static final int TIME_OUT = 10;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Exception Definitions
    // ///////////////////////////////////////////////////////////////////////////////////

    public static final class GeneralErrors {

        /**
         * The argument is invalid, null, or out of bounds.
         */
        public static final int INVALID_ARGUMENT = 0;

        /**
         * The network is not reachable
         */
        public static final int NETWORK_UNREACHABLE = -1;

        /**
         * The socket times out.
         */
        public static final int SOCKET_TIME_OUT = -2;

        /**
         * The unknown host
         */
        public static final int UNKNOWN_HOST = -3;

        /**
         * The error of SSL
         */
        public static final int SSL_ERROR = -4;

        /**
         * Unsupported EAS version
         */
        public static final int UNSUPPORTED_EAS_VERSION = -5;

        /**
         * Invalid EAS response
         */
        public static final int INVALID_EAS_RESPONSE = -6;

        /**
         * General provision error
         */
        public static final int PROVISION_ERROR = -7;

        /**
         * The remote server's policy is in CONFLICT with user's local policy setup.
         */
        public static final int POLICY_MISMATCH = -8;

        /**
         * The hierarchy data from remote server is corrupted.
         */
        public static final int FOLDER_HIERARCHY_ERROR = -9;

        /**
         * Failed to parse the MIME message downloaded from remote server.
         */
        public static final int MIME_MAKEUP_FAILURE = -10;

        /** The integrity of message or DB message is broken. */
        public static final int DATA_INTEGRITY_FAILURE = -11;

        /**
         * All general errors are zero or negative, so none of them equals a positive command
         * status code defined above. New codes should also stay at or below zero.
         */
        public static final int CONNECTION_SHUTDOWN = -12;

        public static final int MALFORMED_URL = -13;

        public static final int GENERAL_PROTOCOL_ERROR = -14;

        public static final int HTTP_PROTOCOL_ERROR = -15;

        public static final int GENERAL_IO_FAILURE = -16;

        public static final int PROVISION_REQUIRE_PASSCODE_ERROR = -17;

        /**
         * From -99 down the codes describe user, storage, account and policy conditions. -999 sits
         * well below the rest as a catch-all.
         */
        public static final int CANCELED_BY_USER = -99;

        public static final int SDCARD_NOT_READY = -100;

        public static final int INTERNAL_STORAGE_LOW = -101;

        public static final int ACCOUNT_NOT_READY = -102;

        public static final int MAILBOX_NOT_READY = -103;

        /**
         * Not enough external storage to execute the command.
         */
        public static final int EXTERNAL_STORAGE_LOW = -104;

        /**
         * Not allowed by device adminstrator to execute the command.
         */
        public static final int DISALLOWED_BY_POLICY = -105;
        
        public static final int OUT_OF_MEMORY = -106;
        
        public static final int TOO_MANAY_DEVICE_PARTNERSHIPS = -107;
        
        public static final int EAS_CLIENT_ERROR = -999;

        private GeneralErrors() {

        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // FetchAttachment
    // ///////////////////////////////////////////////////////////////////////////////////

    public static final class FetchStatus {
        /**
         * Fetch states range from -1 to 9. -1 and 0 mean content is present (partly or fully), 1,
         * 2, 8 and 9 mean a fetch of some part is still needed, 3 and 4 mean a fetch is queued or
         * running, and 5 to 7 mean it failed.
         */
        public static final int PARTLY_FETCHED = -1;
        
        public static final int WHOLE_FETCHED = 0;

        /**
         * Attachments of the mail haven't been fetched, plain text body doesn't exist.
         */
        public static final int BODY_FETCH_NEEDED = 1;

        /**
         * Attachments(inline) of the mail haven't been fetched, plain text body already exists.
         */
        public static final int INLINE_ATTS_FETCH_NEEDED = 2;

        public static final int REQUESTED = 3;

        public static final int PROCESSING = 4;

        /**
         * The two storage failures are kept apart from the plain FAILED value so the cause can be
         * reported.
         */
        public static final int FAILED = 5;

        public static final int FAILED_BY_EXTERNAL_STORAGE_LOW = 6;

        public static final int FAILED_BY_EXTERNAL_STORAGE_NOT_EXIST = 7;

        public static final int BODY_MIME_FETCH_NEEDED = 8;

        public static final int BODY_SMIME_FETCH_NEEDED = 9;

        private FetchStatus() {

        }
    }

    /**
     * Folder type constants
     */
    public static final class FolderTypes {
        /**
         * These are the folder type codes the server sends during folder sync, numbered 0 to 19.
         * Keep the numbers unchanged even though they are not declared in order.
         */
        public static final int INVALID = 0;
        public static final int USER_CREATED_GENERIC = 1;
        public static final int DEFAULT_INBOX = 2;
        public static final int DEFAULT_DRAFT = 3;
        public static final int DEFAULT_DELETED = 4;
        public static final int DEFAULT_SENT_ITEMS = 5;
        public static final int DEFAULT_OUTBOX = 6;

        public static final int DEFAULT_CALENDAR = 8;
        public static final int DEFAULT_CONTACTS = 9;
        public static final int DEFAULT_NOTES = 10;
        public static final int DEFAULT_JOURNAL = 11;

        public static final int USER_CREATED_MAIL = 12;
        public static final int USER_CREATED_CALENDAR = 13;
        public static final int USER_CREATED_CONTACTS = 14;

        /**
         * This value is negative so it can never match a server type between 0 and 19.
         */
        public static final int RENTEBEX_ALL_BOX = -100;
        
        public static final int RECIPIENT_INFO_CACHE = 19;
        
        public static final int USER_CREATED_NOTES = 17;

        /**
         * Tasks is 7 and user-created tasks is 15. Check the full list before adding a value,
         * because the declarations are not in numeric order.
         */
        public static final int DEFAULT_TASKS = 7;
        public static final int USER_CREATED_TASKS = 15;

        public static final int USER_CREATED_JOURNAL = 16;
        
        public static final int UNKNOWN = 18;
        private FolderTypes() {

        }

        /**
         * Check if a folder type is the trash.
         * 
         * @param type the folder type
         * @return true if type is for the trash, false if not
         */
        public static boolean isTrashFolder(int type) {
            // Only DEFAULT_DELETED counts as trash. A user-created folder is never a trash folder.
            boolean result = false;
            switch (type) {
                case DEFAULT_DELETED:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Check if a folder type is a generic type.
         * 
         * @param type the folder type
         * @return true if type is for a generic folder, false if not
         */
        public static boolean isGenericFolder(int type) {
            // Currently a generic folder is just the USER_CREATED_GENERIC type
            boolean result = false;
            switch (type) {
                case USER_CREATED_GENERIC:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Check if a folder is a standard mail folder.
         * 
         * @param type the folder type
         * @return true if type is for a mail folder, false if not
         */
        public static boolean isMailFolder(int type) {
            // USER_CREATED_GENERIC counts as mail, so a generic folder passes both this check and
            // isGenericFolder.
            boolean result = false;
            switch (type) {
                case DEFAULT_INBOX:
                case DEFAULT_DRAFT:
                case DEFAULT_DELETED:
                case DEFAULT_SENT_ITEMS:
                case DEFAULT_OUTBOX:
                case USER_CREATED_GENERIC:
                case USER_CREATED_MAIL:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }
        
        /**
         * Check if a folder is a standard contacts folder.
         * 
         * @param type the folder type
         * @return true if type is for a contacts folder, false if not
         */
        public static boolean isContactsFolder(int type) {
            boolean result = false;
            switch (type) {
                case DEFAULT_CONTACTS:
                case USER_CREATED_CONTACTS:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Check if a folder is one we scan (sync) on schedule.
         * 
         * @param type the folder type
         * @return true if type is scheduled for syncing, false if not
         */
        public static boolean isSyncableFolder(int type) {
            // Drafts, outbox, journal folders, the recipient info cache, UNKNOWN, INVALID and
            // RENTEBEX_ALL_BOX are not synced on schedule. Every other default or user-created
            // folder of mail, calendar, tasks, contacts, notes or generic type is.
            boolean result = false;
            switch (type) {
                case DEFAULT_INBOX:
                case DEFAULT_DELETED:
                case DEFAULT_SENT_ITEMS:
                case DEFAULT_CALENDAR:
                case DEFAULT_TASKS:
                case DEFAULT_CONTACTS:
                case DEFAULT_NOTES:
                case USER_CREATED_GENERIC:
                case USER_CREATED_MAIL:
                case USER_CREATED_CALENDAR:
                case USER_CREATED_TASKS:
                case USER_CREATED_CONTACTS:
                case USER_CREATED_NOTES:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }
        
        /**
         * Check if a folder is a standard calendar folder.
         * 
         * @param type the folder type
         * @return true if type is for a calendar folder, false if not
         */
        public static boolean isCalendarFolder(int type) {
            boolean result = false;
            switch (type) {
                case DEFAULT_CALENDAR:
                case USER_CREATED_CALENDAR:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Check if a folder is a standard tasks folder.
         * 
         * @param type the folder type
         * @return true if type is for a tasks folder, false if not
         */
        public static boolean isTasksFolder(int type) {
            boolean result = false;
            switch (type) {
                case DEFAULT_TASKS:
                case USER_CREATED_TASKS:
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * Check if a folder is a standard notes folder.
         * 
         * @param type the type
         * @return true if type is for a notes folder, false if not
         */
        public static boolean isNotesFolder(int type) {
            boolean result = false;
            switch (type) {
                case DEFAULT_NOTES:
                case USER_CREATED_NOTES:
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * Check if a folder is a journal folder.
         * 
         * @param type the folder type
         * @return true if type is for a journal folder, false if not
         */
        public static boolean isJournalFolder(int type) {
            boolean result = false;
            switch (type) {
                case USER_CREATED_JOURNAL:
                case DEFAULT_JOURNAL:
                    result = true;
                    break;
            }
            return result;
        }

    }

    /**
     * Command codes are grouped by hundreds: 0 for item sync, 100s for fetch and send, 200 for
     * item update, 400s for delete and move, 500s for folder and initial sync, and 700 to 900 for
     * attachment and body fetches. A new code must not reuse an existing number.
     */
    public static final class Command {
        public static final int SYNC_ITEMS = 0;

        // used for update item, such as update the isRead, isDeleted fields for one item
        public static final int UPDATE_ITEM = 200;

        public static final int FETCH_ITEMS = 100;

        public static final int SEND_MAIL = 101;

        /**
         * Folder sync and initial item sync share the 500 block, 501 and 503, but are separate
         * commands.
         */
        public static final int SYNC_FOLDERS = 501;

        // delete the out-of-dated items (items/attachments which not synced with remote server) 
        public static final int DELETE_OUTDATED_ITEMS = 400;

        // delete synced, dirty items (deleted)
        public static final int DELETE_ITEMS = 401;

        public static final int MOVE_ITEMS = 402;

        // fetch one single attachment of an mail item
        public static final int FETCH_ATTACHMENT = 700;

        // fetch the inline attachments
        public static final int FETCH_INLINE_ATTACHMENTS = 701;

        // for the initial sync (a lot of items from Sync)
        public static final int SYNC_ITEMS_INITIAL = 503;

        // fetch one single mime body for the mail
        public static final int FETCH_MIME_ITEMS = 800;

        // fetch one single smime body for the mail
        public static final int FETCH_SMIME_ITEMS = 900;

        private Command() {

        }
    }

}
