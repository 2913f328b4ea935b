/*
 * Collects the string constants that the ActiveSync protocol code shares: HTTP header names,
 * request parameter names, content types, command names, server paths and hosts, and keys for
 * connection settings. Every member is a static field and there are no methods, so code reads the
 * values straight from the class. ACTIVESYNC_PATH is the only field that is not final.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public final class EAS {

    /**
     * Unlike every other field here this one is not final, so any assignment changes the value for
     * all code that reads it afterwards; ACTIVESYNC_DEFAULT_PATH holds a fixed path of the same
     * kind.
     */
    public static String ACTIVESYNC_PATH = "";

    public static final String ACCOUNT_UUID = "AccountUuid";

    public static final String EMAIL_ADDRESS = "EmailAddress";

    public static final String OCCURRENCE = "Occurrence";

    public static final String DOMAIN = "Domain";

    public static final String USER = "User";

    public static final String PASSWORD = "Password";

    public static final String POLICY_KEY = "X-MS-PolicyKey";

    public static final String PROTOCOL_COMMANDS = "MS-ASProtocolCommands";

    public static final String PROTOCOL_VERSIONS = "MS-ASProtocolVersions";

    public static final String PROTOCOL_VERSION = "MS-ASProtocolVersion";

    public static final String SERVER_ACTIVESYNC_VERSION = "MS-Server-ActiveSync";

    public static final String DEVICE_TYPE = "DeviceType";

    public static final String DEVICE_ID = "DeviceId";

    public static final String AUTHORIZATION = "Authorization";

    /**
     * Ends in a space because the HTTP Basic scheme separates the word Basic from the encoded
     * credentials, which are appended directly after this value.
     */
    public static final String AUTHORIZATION_BASIC = "Basic ";

    public static final String COMMAND = "Cmd";

    public static final String APPLICATION_VERSION = "ApplicationVersion";

    public static final String COLLECTION_ID = "CollectionId";

    public static final String COLLECTION_NAME = "CollectionName";

    public static final String ATTACHMENT_NAME = "AttachmentName";

    public static final String ACCEPT_MULTI_PART = "MS-ASAcceptMultiPart";

    public static final String ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * The two content types tell a raw RFC 822 message body apart from a WBXML-encoded body.
     */
    public static final String RFC822_TYPE = "message/rfc822";

    public static final String WBXML_TYPE = "application/vnd.ms-sync.wbxml";

    public static final String AUTODISCOVER = "Autodiscover";

    /**
     * Namespace URI that names the mobile-sync Autodiscover response schema.
     */
    public static final String AUTODISCOVER_SCHEMA = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";

    /**
     * Both paths start with a slash, so they are appended directly to a host name.
     */
    public static final String AUTODISCOVER_PATH = "/autodiscover/autodiscover.xml";

    public static final String ACTIVESYNC_DEFAULT_PATH = "/Microsoft-Server-ActiveSync";

    /**
     * Host and path form a pair; the host has no scheme or port, and the path begins with a slash.
     */
    public static final String ACTIVATION_HOST = "activation-host.example";

    public static final String ACTIVATION_PATH = "/activate/activesync";

    /**
     * From here on the values are command names, the kind of value carried in the COMMAND
     * parameter.
     */
    public static final String PING = "Ping";

    public static final String SYNC = "Sync";

    public static final String FOLDER_SYNC = "FolderSync";

    public static final String SEND_MAIL = "SendMail";

    public static final String MEETING_RESPONSE = "MeetingResponse";

    public static final String GET_ITEM_ESTIMATE = "GetItemEstimate";

    public static final String GET_HIERARCHY = "GetHierarchy";

    public static final String GET_ATTACHMENT = "GetAttachment";

    public static final String FOLDER_CREATE = "FolderCreate";

    public static final String FOLDER_UPDATE = "FolderUpdate";

    public static final String FOLDER_DELETE = "FolderDelete";

    public static final String RESOLVE_RECIPIENTS = "ResolveRecipients";

    public static final String ITEM_OPERATIONS = "ItemOperations";

    public static final String NOTIFY = "Notify";

    /**
     * Keys naming connection settings: proxy use, client certificate use, certificate validation,
     * host, port and SSL.
     */
    public static final String USE_PROXY = "UseProxy";
    public static final String USE_CLIENT_CERTIFICATE = "UseClientCertificate";
    public static final String VALIDATE_CERT = "ValidateCert";
    public static final String HOST = "Host";
    public static final String PORT = "Port";
    public static final String USE_SSL = "UseSSL";

    public static final String SETTINGS = "Settings";

    public static final String ITEM_ID = "ItemId";

    public static final String SAVE_IN_SENT = "SaveInSent";

    public static final String LONG_ID = "LongId";

    public static final String SMART_REPLY = "SmartReply";

    public static final String SMART_FORWARD = "SmartForward";

    public static final String SEARCH = "Search";

    public static final String DELETE_COLLECTION = "DeleteCollection";
    public static final String CREATE_COLLECTION = "CreateCollection";
    public static final String MOVE_COLLECTION = "MoveCollection";
    public static final String ROUND_TRIP_ID = "RoundTripId";

    /**
     * Another host and path pair, laid out like the activation pair above.
     */
    public static final String UPGRADE_HOST = "upgrade.example";
    public static final String UPGRADE_PATH = "/service/autoupdate/latest/";


    /**
     * PROVISION and MOVE_ITEMS are command names as well, like those from PING onward.
     */
    public static final String PARENT_ID = "ParentId";
    public static final String MOVE_ITEMS = "MoveItems";
    public static final String PROVISION = "Provision";
}
