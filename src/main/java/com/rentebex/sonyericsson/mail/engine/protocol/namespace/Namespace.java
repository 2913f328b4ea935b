package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * The namespaces of the elements, compared by identity. An ActiveSync namespace's value is the
 * name of its WBXML code page; its XML namespace is that name with a colon, as in "AirSync:".
 * The Autodiscover namespaces are plain XML schema URIs.
 */
public final class Namespace {
    public static final Namespace AIR_SYNC = new Namespace("AirSync", "air_sync");
    public static final Namespace CONTACTS = new Namespace("Contacts", "contacts");
    public static final Namespace EMAIL = new Namespace("Email", "email");
    public static final Namespace AIR_NOTIFY = new Namespace("AirNotify", "air_notify");
    public static final Namespace CAL = new Namespace("Calendar", "cal");
    public static final Namespace MOVE = new Namespace("Move", "move");
    public static final Namespace ITEM_ESTIMATE = new Namespace("GetItemEstimate", "item_estimate");
    public static final Namespace FOLDER_HIERARCHY = new Namespace("FolderHierarchy", "folder_hierarchy");
    public static final Namespace MEETING_RESPONSE = new Namespace("MeetingResponse", "meeting_response");
    public static final Namespace TASKS = new Namespace("Tasks", "tasks");
    public static final Namespace RESOLVE_RECIPIENTS = new Namespace("ResolveRecipients", "resolve_recipients");
    public static final Namespace VALIDATE_CERT = new Namespace("ValidateCert", "validate_cert");
    public static final Namespace CONTACTS2 = new Namespace("Contacts2", "contacts2");
    public static final Namespace PING = new Namespace("Ping", "ping");
    public static final Namespace PROVISION = new Namespace("Provision", "provision");
    public static final Namespace SEARCH = new Namespace("Search", "search");
    public static final Namespace GAL = new Namespace("Gal", "gal");
    public static final Namespace AIR_SYNC_BASE = new Namespace("AirSyncBase", "air_sync_base");
    public static final Namespace SETTINGS = new Namespace("Settings", "settings");
    public static final Namespace DOCUMENT_LIBRARY = new Namespace("DocumentLibrary", "document_library");
    public static final Namespace ITEM_OPERATIONS = new Namespace("ItemOperations", "item_operations");
    public static final Namespace COMPOSE_MAIL = new Namespace("ComposeMail", "compose_mail");
    public static final Namespace EMAIL2 = new Namespace("Email2", "email2");
    public static final Namespace NOTES = new Namespace("Notes", "notes");
    public static final Namespace RIGHTS_MANAGEMENT = new Namespace("RightsManagement", "rights_management");

    /** The Autodiscover request schema (plain XML). */
    public static final Namespace AUTODISCOVER = new Namespace(
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006",
            "autodiscover", true);
    /** The Autodiscover SOAP schema of Office 365 (plain XML). */
    public static final Namespace AUTODISCOVER2 = new Namespace(
            "http://schemas.microsoft.com/exchange/2010/Autodiscover", "a", true);

    private final String mValue;
    private final String mPrefix;
    private final String mUri;

    private Namespace(String value, String prefix) {
        this(value, prefix, false);
    }

    private Namespace(String value, String prefix, boolean isUri) {
        mValue = value;
        mPrefix = prefix;
        mUri = isUri ? value : value + ":";
    }

    public String value() {
        return mValue;
    }

    /** The prefix the XML request text gives this namespace. */
    public String prefix() {
        return mPrefix;
    }

    /** The XML namespace name, e.g. "AirSync:". */
    public String uri() {
        return mUri;
    }
}
