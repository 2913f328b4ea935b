/*
 * Collects the string constants shared through Android intents: account and auth token types,
 * intent action names, and extra keys. Reminder and alarm actions sit at the top level, the nested
 * Action class holds the other action strings, and the nested Key class holds extra names. There
 * is no logic or state here. A sender and a receiver only connect when both use the same literal,
 * because intent actions and bundle keys are compared as exact, case-sensitive strings. Several
 * constants have values that differ from their names, so code should refer to the constant rather
 * than type a guessed string.
 */
package com.rentebex.sonyericsson.mail.platform;

/**
 * Needs no instance: every member is a static constant or a static nested class, so callers write
 * EasIntents.Key.X or EasIntents.Action.Y.
 */
public class EasIntents {
    /**
     * Holds the same value as AUTHTOKEN_TYPE, so the account type and the token type compare
     * equal; changing one without the other makes them diverge.
     */
    public static final String ACCOUNT_MANAGER_TYPE = "com.rentebex.sonyericsson.mail";
    public static final String AUTHTOKEN_TYPE = "com.rentebex.sonyericsson.mail";
    /**
     * The value uses lower case with underscores, unlike most Key values, so it must be copied
     * exactly when the parameter is read back.
     */
    public static final String PARAM_AUTHTOKEN_TYPE = "param_auth_type";
    /**
     * Shares the prefix of the Action values but is declared outside that class; the event and
     * tasks variants differ only by the TASKS_ segment, so a filter for one never matches the
     * other.
     */
    public static final String ACTION_EVENT_REMINDER = "com.rentebex.sonyericsson.mail.intent.action.EVENT_REMINDER";
    /**
     * The value spells ALRAM exactly as the constant name does; a receiver declared with a literal
     * must use this spelling to match.
     */
    public static final String ACTION_ALRAM_SCHEDULE = "com.rentebex.sonyericsson.mail.intent.action.ALRAM_SCHEDULE";
    public static final String ACTION_TASKS_EVENT_REMINDER = "com.rentebex.sonyericsson.mail.intent.action.TASKS_EVENT_REMINDER";
    public static final String ACTION_TASKS_ALRAM_SCHEDULE = "com.rentebex.sonyericsson.mail.intent.action.TASKS_ALRAM_SCHEDULE";

    /**
     * Equals the start of every action string in this class up to the last dot, but no action is
     * built from it, so editing it changes no action value; being protected, it is visible only in
     * this package and to subclasses.
     */
    protected static final String ACTION_PREFIX = "com.rentebex.sonyericsson.mail.intent.action";

    /**
     * Each value is an extra name. A lookup with a key that differs in case or spelling finds
     * nothing and yields the bundle's default, not an error.
     */
    public static class Key {
        /**
         * These two account keys use lower-case snake values while most other keys use CamelCase;
         * only the literal text matters for matching.
         */
        public static final String KEY_ACCOUNT_STATUS = "key_account_status";
        public static final String KEY_ACCOUNT_AUTHENTICATOR = "key_account_auth";
        public static final String FOLDER_KIND = "FolderKind";

        /**
         * FolderId and FolderRowId are distinct keys, so a value stored under one is not found
         * under the other; the same holds for ItemId and ItemRowId.
         */
        public static final String FOLDER_ID = "FolderId";
        public static final String FOLDER_ROWID = "FolderRowId";
        /**
         * Differs from FOLDER_ROWID only by a trailing s, so the single and array forms are
         * separate extras and the reader must use the form the sender used; ITEM_ROWID_ARRAY pairs
         * with ITEM_ROWID the same way.
         */
        public static final String FOLDER_ROWID_ARRAY = "FolderRowIds";
        public static final String ITEM_ID = "ItemId";
        public static final String ITEM_ROWID = "ItemRowId";
        public static final String ITEM_ROWID_ARRAY = "ItemRowIds";
        public static final String DST_FOLDER_ROWID = "DstFolderRowId";
        /**
         * Six counter keys follow: added, deleted and updated, first for folders and then for
         * items. Each counter is a separate extra.
         */
        public static final String N_ADDED_FOLDERS = "nAddedFolders";
        public static final String N_DELETED_FOLDERS = "nDeletedFolders";
        public static final String N_UPDATED_FOLDERS = "nUpdatedFolders";
        public static final String N_ADDED_ITEMS = "nAddedItems";
        public static final String N_DELETED_ITEMS = "nDeletedItems";
        public static final String N_UPDATED_ITEMS = "nUpdatedItems";
        public static final String ACCOUNT_UUID = "AccountUuid";
        /**
         * Separate from SEARCH_TOTAL_COUNT, whose value is SearchTotalCount, so both counts can
         * sit in one bundle without overwriting each other.
         */
        public static final String TOTAL_COUNT = "TotalCount";
        public static final String CURRENT_POS = "CurrentPos";
        public static final String CATEGORY_INDEX = "CategoryIndex";
        public static final String TRY_COUNT = "TryCount";
        public static final String STATUS_CODE = "StatusCode";
        /**
         * HttpStatusCode and HttpResponseCode are two different extras, and both differ from the
         * plain StatusCode key, so all three can be present at once.
         */
        public static final String HTTP_STATUS_CODE = "HttpStatusCode";
        public static final String HTTP_RESPONSE_CODE = "HttpResponseCode";
        public static final String MIME_TYPE = "MimeType";
        public static final String CONTACTS_TYPE = "ContactsType";
        public static final String EMAIL_TYPE = "EmailType";
        public static final String PHONE_TYPE = "PhoneType";
        public static final String FILE_AS = "FileAs";
        public static final String PHOTO_DATA = "PhotoData";
        public static final String PHONE_NUMBER = "PhoneNumber";
        public static final String EMAIL_ADDR = "EmailAddress";
        public static final String EAS_COMMAND_KIND = "EasCommandKind";
        /**
         * The constant name is spelled ATTCHMENTS but its value is Attachments; code must use the
         * name as spelled to compile.
         */
        public static final String ATTCHMENTS = "Attachments";
        public static final String FROM = "From";
        public static final String TO = "To";
        public static final String CC = "Cc";
        public static final String BCC = "Bcc";
        public static final String SENDING_TYPE = "SendingType";
        public static final String RUN_IMMEDIATELY = "RunImmediately";
        public static final String SMIME_TYPE = "SMimeType";
        /**
         * Declared final static instead of static final, which the language treats the same way.
         */
        public final static String SUBJECT = "Subject";
        public final static String READ_REPORT = "ReadReportRequired";
        /**
         * The value is ValidateCertificate, singular and unlike the constant name, so a sender
         * that writes the literal must use that exact text.
         */
        public final static String VALID_CERTIFICATES = "ValidateCertificate";
        public final static String BODY = "Body";
        public final static String IMPORTANCE = "Importance";
        /**
         * Six keys cover three audiences (internal, external known and external unknown), each
         * with an enabled flag key and a reply message key; the three OOF_ keys below complete the
         * same group.
         */
        public static final String INTERNAL_USER_MESSAGE_ENABLED = "InternalUserMessageEnabled";
        public static final String INTERNAL_USER_REPLY_MESSAGE = "InternalUserReplyMessage";
        public static final String EXTERNAL_KNOWN_USER_MESSAGE_ENABLED = "ExternalKnownUserMessageEnabled";
        public static final String EXTERNAL_KNOWN_USER_REPLY_MESSAGE = "ExternalKnownUserReplyMessage";
        public static final String EXTERNAL_UNKNOWN_USER_MESSAGE_ENABLED = "ExternalUnknownUserMessageEnabled";
        public static final String EXTERNAL_UNKNOWN_USER_REPLY_MESSAGE = "ExternalUnknownUserReplyMessage";
        public static final String OOF_STATE = "OofState";
        public static final String OOF_START_TIME = "OofStartTime";
        public static final String OOF_END_TIME = "OofEndTime";
        /**
         * Eight search keys follow: the query, a total count, a subfolder flag, new text, a date
         * range and an index range; start and end are separate keys, so each bound is read on its
         * own.
         */
        public static final String SEARCH_QUERY = "SearchQuery";
        public static final String SEARCH_TOTAL_COUNT = "SearchTotalCount";
        public static final String SEARCH_SUBFOLDERS = "SearchSubfolders";
        public static final String SEARCH_NEW_TEXT = "SearchNewText";
        public static final String SEARCH_START_DATE = "SearchStartDate";
        public static final String SEARCH_END_DATE = "SearchEndDate";
        public static final String SEARCH_START_INDEX = "SearchStartIndex";
        public static final String SEARCH_END_INDEX = "SearchEndIndex";
        /**
         * The value contains a doubled S, EasContactNeedSSave, unlike the constant name; only that
         * exact text matches.
         */
        public static final String EAS_CONTACT_NEED_SAVE = "EasContactNeedSSave";

        /*
         * SMIME에서 필요한 변수 추가.
         */
        public static final String INLINE_META_DATA = "InlineMetaData";
        /**
         * Its value is RecipientCertsCount, distinct from every other count key here such as
         * TotalCount and SearchTotalCount.
         */
        public static final String RECIPIENT_CERTS_COUNT = "RecipientCertsCount";

        /**
         * This value ends in upper-case ID while ORIGINAL_ITEM_RID uses Rid, so the casing of each
         * literal must be copied as it stands.
         */
        public static final String MEETING_RECURRENCE_EXCEPTION_ID = "MeetingRecurrenceExceptionID";
        public static final String ORIGINAL_ITEM_RID = "OriginalItemRid";
        public static final String EXTRA_PARAM = "ExtraParam";

        /*
         * UNC 다운로드
         */
        public static final String DOWNLOAD_UNC_PATH = "DownloadUncPath";
        /**
         * Five keys share the DownloadUnc prefix: path, user name, password, item id and mail id;
         * the item id and mail id are distinct extras.
         */
        public static final String DOWNLOAD_UNC_USERNAME = "DownloadUncUserName";
        public static final String DOWNLOAD_UNC_PASSWORD = "DownloadUncPassword";
        public static final String DOWNLOAD_UNC_ITEM_ID = "DownloadUncItemID";
        public static final String DOWNLOAD_UNC_MAIL_ID = "DownloadUncMailID";

        public static final String ATTACHMENT_ROWID = "AttachmentRowId";
        /**
         * The name says SEND_MAIL but the value is MeetingResponseNoMail; senders and receivers
         * share the value, so the extra's meaning has to be taken from the code that sets it, not
         * from the name.
         */
        public static final String MEETING_RESPONSE_SEND_MAIL = "MeetingResponseNoMail";

        /**
         * The value keyEmailAddr is a different key from EMAIL_ADDR, whose value is EmailAddress,
         * so the two never collide in one bundle.
         */
        public static final String KEY_EMAIL_ADDR = "keyEmailAddr";

        /**
         * Uses the lower-camel style of KEY_EMAIL_ADDR rather than the CamelCase of most keys.
         */
        public static final String EXTRA_KEY_SELECT_ITEM = "keySelectItem";
        public static final String MAIL_ACTION_TYPE = "MailActionType";
        /**
         * Accept and tentatively are two separate keys, not two values of one key, so each is set
         * and read on its own.
         */
        public static final String MEETING_RESPONSE_ACCEPT = "MeetingResponseAccept";
        public static final String MEETING_RESPONSE_TENTATIVELY = "MeetingResponseTentatively";

        /**
         * Three name-part keys in last, middle, first order; each is independent of FILE_AS and of
         * the others.
         */
        public static final String LAST_NAME = "LastName";
        public static final String MIDDLE_NAME = "MiddleName";
        public static final String FIRST_NAME = "FirstName";
    }

    /**
     * Each action is written out in full rather than built from ACTION_PREFIX. Most operations
     * come as STARTED, DONE and FAILED triples, and each is matched separately, so a filter
     * listing only DONE misses the FAILED outcome.
     */
    public static class Action {
        public static final String START_FROM_WELCOME = "com.rentebex.sonyericsson.mail.intent.action.START_FROM_WELCOME";
        public static final String VERIFY_ACCOUNT_STARTED = "com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_STARTED";
        public static final String VERIFY_ACCOUNT_DONE = "com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_DONE";
        public static final String VERIFY_ACCOUNT_FAILED = "com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_FAILED";
        public static final String SEARCH_SUGGESTION_CLICKED = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_SUGGESTION_CLICKED";

        /**
         * REMOVE_ACCOUNT and ACCOUNT_REMOVED are separate actions whose values reverse the words,
         * so one exact-match filter receives only one of them.
         */
        public static final String REMOVE_ACCOUNT = "com.rentebex.sonyericsson.mail.intent.action.REMOVE_ACCOUNT";
        public static final String ACCOUNT_REMOVED = "com.rentebex.sonyericsson.mail.intent.action.ACCOUNT_REMOVED";

        public static final String VALIDATE_CERT_STARTED = "com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_STARTED";
        public static final String VALIDATE_CERT_DONE = "com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_DONE";
        public static final String VALIDATE_CERT_FAILED = "com.rentebex.sonyericsson.mail.intent.action.VALIDATE_CERT_FAILED";

        /**
         * Each START_*_UI value is its own action; START_MAIL_UI and START_MAINMAIL_UI differ only
         * by the MAIN segment.
         */
        public static final String START_NOTES_UI = "com.rentebex.sonyericsson.mail.intent.action.START_NOTES_UI";
        public static final String START_CALENDAR_UI = "com.rentebex.sonyericsson.mail.intent.action.START_CALENDAR_UI";
        public static final String START_SYNC_UI = "com.rentebex.sonyericsson.mail.intent.action.START_SYNC_UI";
        public static final String START_MAIL_UI = "com.rentebex.sonyericsson.mail.intent.action.START_MAIL_UI";
        public static final String START_MAINMAIL_UI = "com.rentebex.sonyericsson.mail.intent.action.START_MAINMAIL_UI";
        public static final String START_SEARCH_MAIL_UI = "com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI";
        public static final String START_CONTACTS_UI = "com.rentebex.sonyericsson.mail.intent.action.START_CONTACTS_UI";
        public static final String START_TASKS_UI = "com.rentebex.sonyericsson.mail.intent.action.START_TASKS_UI";
        public static final String START_WIZARD_UI = "com.rentebex.sonyericsson.mail.intent.action.START_WIZARD_UI";
        
        public static final String START_PROVISION_LOCK = "com.rentebex.sonyericsson.mail.intent.action.START_PROVISION_LOCK";

        /**
         * Both widget actions carry this package's prefix, so neither equals the platform's
         * android.appwidget.action.APPWIDGET_UPDATE, and a receiver must list them explicitly.
         */
        public static final String APPWIDGET_UPDATE = "com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE";
        public static final String LAUNCHER_WIDGET_UPDATE = "com.rentebex.sonyericsson.mail.intent.action.LAUNCHER_WIDGET_UPDATE";
        public static final String SYNC_FOLDERS_STARTED = "com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED";
        public static final String SYNC_FOLDERS_DONE = "com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE";
        public static final String SYNC_FOLDERS_FAILED = "com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED";
        public static final String INITIALIZE_FOLDER_STARTED = "com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_STARTED";
        public static final String INITIALIZE_FOLDER_DONE = "com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_DONE";
        public static final String INITIALIZE_FOLDER_FAILED = "com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_FAILED";
        public static final String SYNC_ITEMS_STARTED = "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED";
        public static final String SYNC_ITEMS_DONE = "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE";
        public static final String SYNC_ITEMS_FAILED = "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED";
        /**
         * SYNC_ITEMS_RECOVERY adds a fourth outcome to the SYNC_ITEMS triple, so a receiver
         * covering every sync result lists four actions.
         */
        public static final String SYNC_ITEMS_RECOVERY = "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_RECOVERY";
        public static final String FETCH_ITEM_STARTED = "com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED";
        public static final String FETCH_ITEM_DONE = "com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE";
        public static final String FETCH_ITEM_FAILED = "com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED";
        public static final String GET_OOF_STARTED = "com.rentebex.sonyericsson.mail.intent.action.GET_OOF_STARTED";
        public static final String GET_OOF_DONE = "com.rentebex.sonyericsson.mail.intent.action.GET_OOF_DONE";
        public static final String GET_OOF_FAILED = "com.rentebex.sonyericsson.mail.intent.action.GET_OOF_FAILED";
        public static final String SET_OOF_STARTED = "com.rentebex.sonyericsson.mail.intent.action.SET_OOF_STARTED";
        public static final String SET_OOF_DONE = "com.rentebex.sonyericsson.mail.intent.action.SET_OOF_DONE";
        public static final String SET_OOF_FAILED = "com.rentebex.sonyericsson.mail.intent.action.SET_OOF_FAILED";
        public static final String FOLDER_CHANGES_OCCURRED = "com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED";
        public static final String ITEM_CHANGES_OCCURRED = "com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED";
        /**
         * START, STOP and RESTART are three separate strings; RESTART is its own action and does
         * not deliver STOP and START.
         */
        public static final String START_SYNC_ENGINE = "com.rentebex.sonyericsson.mail.intent.action.START_SYNC_ENGINE";
        public static final String STOP_SYNC_ENGINE = "com.rentebex.sonyericsson.mail.intent.action.STOP_SYNC_ENGINE";
        public static final String RESTART_SYNC_ENGINE = "com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE";
        public static final String SYNC_FOLDERS = "com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS";
        public static final String FULL_RESYNC = "com.rentebex.sonyericsson.mail.intent.action.FULL_RESYNC";
        /**
         * This group is declared FAILED, STARTED, DONE; declaration order has no effect on the
         * values or on matching.
         */
        public static final String RESOLVE_RECIPIENTS_FAILED = "com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_FAILED";
        public static final String RESOLVE_RECIPIENTS_STARTED = "com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_STARTED";
        public static final String RESOLVE_RECIPIENTS_DONE = "com.rentebex.sonyericsson.mail.intent.action.RESOLVE_RECIPIENTS_DONE";
        public static final String SEARCH_GAL_STARTED = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED";
        public static final String SEARCH_GAL_DONE = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE";
        public static final String SEARCH_GAL_FAILED = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED";
        public static final String SEARCH_MAILBOX_STARTED = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_STARTED";
        public static final String SEARCH_MAILBOX_DONE = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_DONE";
        public static final String SEARCH_MAILBOX_FAILED = "com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_FAILED";
        public static final String PING_STARTED = "com.rentebex.sonyericsson.mail.intent.action.PING_STARTED";
        public static final String PING_DONE = "com.rentebex.sonyericsson.mail.intent.action.PING_DONE";
        public static final String PING_FAILED = "com.rentebex.sonyericsson.mail.intent.action.PING_FAILED";
        public static final String SMIME_VIEW = "com.rentebex.sonyericsson.mail.intent.action.SMIME_VIEW";
        public static final String SMIME_NDR_VIEW = "com.rentebex.sonyericsson.mail.intent.action.SMIME_NDR_VIEW";
        public static final String SMIME_BY_EML_VIEW = "com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW";

        public static final String MOVE_ITEMS = "com.rentebex.sonyericsson.mail.intent.action.MOVE_ITEMS";
        
        /**
         * The names say FETCH_ATTACHMENTS, but the values say GET_ATTACHMENT, singular; a filter
         * written with literals must use the GET_ATTACHMENT text.
         */
        public static final String FETCH_ATTACHMENTS_STARTED = "com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED";
        public static final String FETCH_ATTACHMENTS_DONE = "com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE";
        public static final String FETCH_ATTACHMENTS_FAILED = "com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED";

        /**
         * Five UNC actions, each split over two lines: DOWNLOAD_UNC plus STARTED, DONE, FAILED and
         * a separate ACCESS_DENIED, so a receiver that needs every end state lists three actions,
         * not two.
         */
        public static final String DOWN_UNC_ACCESS_DENIED = 
                "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_ACCESS_DENIED";
        public static final String DOWN_UNC_DONE = 
                "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_DONE";
        public static final String DOWNLOAD_UNC = 
                "com.rentebex.sonyericsson.mail.intent.action.DOWNLOAD_UNC";
        public static final String DOWN_UNC_FAILED = 
                "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_FAILED";
        public static final String DOWN_UNC_STARTED = 
                "com.rentebex.sonyericsson.mail.intent.action.DOWN_UNC_STARTED";
        
        /**
         * The three save actions differ only by the NORMAL, REPLY and FORWARD segment of the
         * value.
         */
        public static final String SAVE_NORMAL_MAIL = "com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL";
        public static final String SAVE_REPLY_MAIL = "com.rentebex.sonyericsson.mail.intent.action.SAVE_REPLY_MAIL";
        public static final String SAVE_FORWARD_MAIL = "com.rentebex.sonyericsson.mail.intent.action.SAVE_FORWARD_MAIL";
        public static final String MEETING_RESPONSES_STARTED = "com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_STARTED";
        public static final String MEETING_RESPONSES_DONE = "com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_DONE";
        public static final String MEETING_RESPONSES_FAILED = "com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_FAILED";
        
        public static final String GAL = "com.rentebex.sonyericsson.mail.intent.action.GAL";
        public static final String REMOTE_WIPE = "com.rentebex.sonyericsson.mail.intent.action.REMOTE_WIPE";

        public static final String NOTIFY_SYNC_STATUS = "com.rentebex.sonyericsson.mail.intent.action.NOTIFY_SYNC_STATUS";
        
        /**
         * Three request and response actions are declared executed, response prepared, request
         * prepared; this order carries no meaning.
         */
        public static final String EAS_REQUEST_EXECUTED = "com.rentebex.sonyericsson.mail.intent.action.EAS_REQUEST_EXECUTED";
        public static final String EAS_RESPONSE_PREPARED = "com.rentebex.sonyericsson.mail.intent.action.EAS_RESPONSE_PREPARED";
        public static final String EAS_REQUEST_PREPARED = "com.rentebex.sonyericsson.mail.intent.action.EAS_REQUEST_PREPARED";

        public static final String COMMAND_QUEUED = "com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED";
        
        public static final String SEND_MAIL_STARTED = "com.rentebex.sonyericsson.mail.intent.action.SEND_MAIL_STARTED";
        public static final String SEND_MAIL_DONE = "com.rentebex.sonyericsson.mail.intent.action.SEND_MAIL_DONE";
        public static final String SEND_MAIL_FAILED = "com.rentebex.sonyericsson.mail.intent.action.SEND_MAIL_FAILED";

        /**
         * Declared STARTED, FAILED, DONE, with the same three outcomes as the other triples
         * despite the order.
         */
        public static final String RESYNC_STARTED = "com.rentebex.sonyericsson.mail.intent.action.RESYNC_STARTED";
        public static final String RESYNC_FAILED = "com.rentebex.sonyericsson.mail.intent.action.RESYNC_FAILED";
        public static final String RESYNC_DONE = "com.rentebex.sonyericsson.mail.intent.action.RESYNC_DONE";
        /**
         * Both values spell NOTIFIY with an extra I, unlike the constant names NOTIFY_ACCOUNT and
         * NOTIFY_LAST_MAIL, so filters written with literals must copy NOTIFIY.
         */
        public static final String NOTIFY_ACCOUNT = "com.rentebex.sonyericsson.mail.intent.action.NOTIFIY_ACCOUNT";
        public static final String NOTIFY_LAST_MAIL = "com.rentebex.sonyericsson.mail.intent.action.NOTIFIY_LAST_MAIL";
        
        /**
         * MEETING_RESPONSE is a single action, distinct from the MEETING_RESPONSES_ triple above,
         * whose values carry a trailing S.
         */
        public static final String MEETING_REQUEST = "com.rentebex.sonyericsson.mail.intent.action.MEETING_REQUEST";
        public static final String MEETING_REPLY = "com.rentebex.sonyericsson.mail.intent.action.MEETING_REPLY";
        public static final String MEETING_REPLY_ALL = "com.rentebex.sonyericsson.mail.intent.action.MEETING_REPLY_ALL";
        public static final String MEETING_RESPONSE = "com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSE";
        
        public static final String SEND_REQUEST_MEETING_MAIL = "com.rentebex.sonyericsson.mail.intent.action.SEND_REQUEST_MEETING_MAIL";

        public static final String FILE_GET_BY_EXT = "com.rentebex.sonyericsson.mail.intent.action.FILE_GET_BY_EXT";
        public static final String CONTACT_ADDED = "com.rentebex.sonyericsson.mail.intent.action.CONTACT_ADDED";
        public static final String CONTACT_DELETED = "com.rentebex.sonyericsson.mail.intent.action.CONTACT_DELETED";
        public static final String CONTACT_UPDATED = "com.rentebex.sonyericsson.mail.intent.action.CONTACT_UPDATED";
        
        /**
         * SYNC_ITEMS and FETCH_ITEM are bare actions, distinct from their STARTED, DONE and FAILED
         * forms; actions compare as whole strings, so a filter on one never matches the others.
         */
        public static final String SYNC_ITEMS = "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS";
        public static final String FETCH_ITEM = "com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM";
        
        /**
         * This group ends in FAIL, not FAILED as the other outcome groups do.
         */
        public static final String SEND_RECOVERY = "com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY";
        public static final String SEND_RECOVERY_DONE = "com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_DONE";
        public static final String SEND_RECOVERY_FAIL = "com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_FAIL";
        
        public static final String NOTIFY_EVENT = "com.rentebex.sonyericsson.mail.intent.action.NOTIFY_EVENT";
        
        /**
         * The MIME and SMIME fetch triples are separate; the SMIME values carry the extra S, so
         * neither group matches the other.
         */
        public static final String FETCH_MIME_ITEM_STARTED = "com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_STARTED";
        public static final String FETCH_MIME_ITEM_DONE = "com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_DONE";
        public static final String FETCH_MIME_ITEM_FAILED = "com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_FAILED";
        
        public static final String FETCH_SMIME_ITEM_STARTED = "com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_STARTED";
        public static final String FETCH_SMIME_ITEM_DONE = "com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_DONE";
        public static final String FETCH_SMIME_ITEM_FAILED = "com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_FAILED";
        
        /**
         * The names say FETCH_SIGN_MIME, but the values use GET_SIGN_MIME, the same GET_ wording
         * as the attachment group.
         */
        public static final String FETCH_SIGN_MIME_STARTED = "com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_STARTED";
        public static final String FETCH_SIGN_MIME_DONE = "com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_DONE";
        public static final String FETCH_SIGN_MIME_FAILED = "com.rentebex.sonyericsson.mail.intent.action.GET_SIGN_MIME_FAILED";
    }
}
