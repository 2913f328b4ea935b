/*
 * Encodes and decodes the WBXML form of Exchange ActiveSync through the XmlPullParser and
 * XmlSerializer interfaces, so code written against those interfaces can read and write binary
 * ActiveSync bodies. The static tables map each tag id to a code page name and a tag name, and the
 * IDS map built from them gives the reverse lookup that the serializer uses. WbxmlParser reads the
 * header, then turns tokens into START_TAG, TEXT and END_TAG events while it tracks the current
 * code page and a stack of open tag ids. WbxmlSerializer writes the header on startDocument and
 * holds back each started tag until it knows whether the element has content. Both sides keep
 * code-page state across the whole document, and the serializer emits a page switch only when the
 * page changes.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * WBXML codec of Exchange ActiveSync ([MS-ASWBXML]). A tag id is (code page << 6) | token. The
 * parser reports each tag's namespace as "<Page>:" (for example "AirSyncBase:"), the serializer
 * takes the same namespaces. Text goes as inline strings; string tables are not used.
 */
public final class WbxmlHelper {

    // Global tokens
    public static final int SWITCH_PAGE = 0x00;
    public static final int END = 0x01;
    public static final int ENTITY = 0x02;
    public static final int STR_I = 0x03;
    public static final int LITERAL = 0x04;
    /**
     * STR_T needs a string table, and the LITERAL forms take their tag name from one, so the
     * parser refuses all of them.
     */
    public static final int STR_T = 0x83;
    /**
     * Opaque data is a multi-byte length followed by raw bytes; nextToken decodes it as UTF-8
     * text, while copyText passes it on unchanged.
     */
    public static final int OPAQUE = 0xC3;

    /** Tag token flag: the element has content. */
    public static final int WITH_CONTENT = 0x40;
    /** Tag token flag: the element has attributes. */
    public static final int WITH_ATTRIBUTES = 0x80;

    /** Code page names, indexed by code page; the namespace is the name and a colon. */
    public static final String[] PAGES = {
        "AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move", "GetItemEstimate",
        "FolderHierarchy", "MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert",
        "Contacts2", "Ping", "Provision", "Search", "Gal", "AirSyncBase", "Settings",
        "DocumentLibrary", "ItemOperations", "ComposeMail", "Email2", "Notes", "RightsManagement",
    };

    /** Tag names per code page, from token 0x05 on; null marks an unused token. */
    static final String[][] TAGS = {
        { // 0 AirSync
            "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId",
            "ServerId", "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges",
            "MoreAvailable", "WindowSize", "Commands", "Options", "FilterType", "Truncation",
            "RtfTruncation", "Conflict", "Collections", "ApplicationData", "DeletesAsMoves",
            "NotifyGUID", "Supported", "SoftDelete", "MIMESupport", "MIMETruncation", "Wait",
            "Limit", "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval",
        },
        { // 1 Contacts
            "Anniversary", "AssistantName", "AssistantTelephoneNumber", "Birthday", "Body",
            "BodySize", "BodyTruncated", "Business2TelephoneNumber", "BusinessAddressCity",
            "BusinessAddressCountry", "BusinessAddressPostalCode", "BusinessAddressState",
            "BusinessAddressStreet", "BusinessFaxNumber", "BusinessTelephoneNumber",
            "CarTelephoneNumber", "Categories", "Category", "Children", "Child", "CompanyName",
            "Department", "Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName",
            "Home2TelephoneNumber", "HomeAddressCity", "HomeAddressCountry",
            "HomeAddressPostalCode", "HomeAddressState", "HomeAddressStreet", "HomeFaxNumber",
            "HomeTelephoneNumber", "JobTitle", "LastName", "MiddleName", "MobileTelephoneNumber",
            "OfficeLocation", "OtherAddressCity", "OtherAddressCountry", "OtherAddressPostalCode",
            "OtherAddressState", "OtherAddressStreet", "PagerNumber", "RadioTelephoneNumber",
            "Spouse", "Suffix", "Title", "Webpage", "YomiCompanyName", "YomiFirstName",
            "YomiLastName", "CompressedRTF", "Picture", "Alias", "WeightedRank",
        },
        { // 2 Email
            "Attachment", "Attachments", "AttName", "AttSize", "AttOId", "AttMethod", "AttRemoved",
            "Body", "BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo",
            "Importance", "MessageClass", "Subject", "Read", "To", "CC", "From", "ReplyTo",
            "AllDayEvent", "Categories", "Category", "DTStamp", "EndTime", "InstanceType",
            "IntDBusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder",
            "ResponseRequested", "Recurrences", "Recurrence", "Recurrence_Type", "Recurrence_Until",
            "Recurrence_Occurrences", "Recurrence_Interval", "Recurrence_DayOfWeek",
            "Recurrence_DayOfMonth", "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear",
            "StartTime", "Sensitivity", "TimeZone", "GlobalObjId", "ThreadTopic", "MIMEData",
            "MIMETruncated", "MIMESize", "InternetCPID", "Flag", "Status", "ContentClass",
            "FlagType", "CompleteTime", "DisallowNewTimeProposal",
        },
        { // 3 AirNotify
            "Notify", "Notification", "Version", "Lifetime", "DeviceInfo", "Enable", "Folder",
            "ServerId", "DeviceAddress", "ValidCarrierProfiles", "Carrier", "Status", "Responses",
            "Devices", "Device", "Id", "Expiry", "NotifyGUID", "FriendlyName",
        },
        { // 4 Calendar
            "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Attendee_Email", "Attendee_Name",
            "Body", "BodyTruncated", "BusyStatus", "Categories", "Category", "Compressed_RTF",
            "DTStamp", "EndTime", "Exception", "Exceptions", "Exception_IsDeleted",
            "Exception_StartTime", "Location", "MeetingStatus", "Organizer_Email",
            "Organizer_Name", "Recurrence", "Recurrence_Type", "Recurrence_Until",
            "Recurrence_Occurrences", "Recurrence_Interval", "Recurrence_DayOfWeek",
            "Recurrence_DayOfMonth", "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear",
            "Reminder_MinsBefore", "Sensitivity", "Subject", "StartTime", "UID", "Attendee_Status",
            "Attendee_Type", "Attachment", "Attachments", "AttName", "AttSize", "AttOid",
            "AttMethod", "AttRemoved", "DisplayName", "DisallowNewTimeProposal",
            "ResponseRequested", "AppointmentReplyTime", "ResponseType", "CalendarType",
            "IsLeapMonth", "FirstDayOfWeek", "OnlineMeetingConfLink", "OnlineMeetingExternalLink",
        },
        { // 5 Move
            "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status",
            "DstMsgId",
        },
        { // 6 GetItemEstimate
            "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId",
            "DateTime", "Estimate", "Response", "Status",
        },
        { // 7 FolderHierarchy
            "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response",
            "Status", "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey",
            "FolderCreate", "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version",
        },
        { // 8 MeetingResponse
            "CalId", "CollectionId", "MeetingResponse", "ReqId", "Request", "Result", "Status",
            "UserResponse", "Version", "InstanceId",
        },
        { // 9 Tasks
            "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete",
            "DateCompleted", "DueDate", "UTCDueDate", "Importance", "Recurrence", "RecurrenceType",
            "RecurrenceStart", "RecurrenceUntil", "RecurrenceOccurrences", "RecurrenceInterval",
            "RecurrenceDayOfMonth", "RecurrenceDayOfWeek", "RecurrenceWeekOfMonth",
            "RecurrenceMonthOfYear", "RecurrenceRegenerate", "RecurrenceDeadOccur", "ReminderSet",
            "ReminderTime", "Sensitivity", "StartDate", "UTCStartDate", "Subject", "CompressedRTF",
            "OrdinalDate", "SubOrdinalDate", "CalendarType", "IsLeapMonth", "FirstDayOfWeek",
        },
        { // 10 ResolveRecipients
            "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName",
            "EmailAddress", "Certificates", "Certificate", "MiniCertificate", "Options", "To",
            "CertificateRetrieval", "RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients",
            "CertificateCount", "Availability", "StartTime", "EndTime", "MergedFreeBusy",
            "Picture", "MaxSize", "Data", "MaxPictures",
        },
        { // 11 ValidateCert
            "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status",
        },
        { // 12 Contacts2
            "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
            "CompanyMainPhone", "AccountName", "NickName", "MMS",
        },
        { // 13 Ping
            "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class",
            "MaxFolders",
        },
        { // 14 Provision
            "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status",
            "RemoteWipe", "EASProvisionDoc", "DevicePasswordEnabled",
            "AlphanumericDevicePasswordRequired", "RequireStorageCardEncryption",
            "PasswordRecoveryEnabled", "DocumentBrowseEnabled", "AttachmentsEnabled",
            "MinDevicePasswordLength", "MaxInactivityTimeDeviceLock",
            "MaxDevicePasswordFailedAttempts", "MaxAttachmentSize", "AllowSimpleDevicePassword",
            "DevicePasswordExpiration", "DevicePasswordHistory", "AllowStorageCard", "AllowCamera",
            "RequireDeviceEncryption", "AllowUnsignedApplications",
            "AllowUnsignedInstallationPackages", "MinDevicePasswordComplexCharacters", "AllowWiFi",
            "AllowTextMessaging", "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA",
            "RequireManualSyncWhenRoaming", "AllowDesktopSync", "MaxCalendarAgeFilter",
            "AllowHTMLEmail", "MaxEmailAgeFilter", "MaxEmailBodyTruncationSize",
            "MaxEmailHTMLBodyTruncationSize", "RequireSignedSMIMEMessages",
            "RequireEncryptedSMIMEMessages", "RequireSignedSMIMEAlgorithm",
            "RequireEncryptionSMIMEAlgorithm", "AllowSMIMEEncryptionAlgorithmNegotiation",
            "AllowSMIMESoftCerts", "AllowBrowser", "AllowConsumerEmail", "AllowRemoteDesktop",
            "AllowInternetSharing", "UnapprovedInROMApplicationList", "ApplicationName",
            "ApprovedApplicationList", "Hash",
        },
        { // 15 Search
            "Search", null, "Store", "Name", "Query", "Options", "Range", "Status", "Response",
            "Result", "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText",
            "SubstringOp", "DeepTraversal", "LongId", "RebuildResults", "LessThan", "GreaterThan",
            "Schema", "Supported", "UserName", "Password", "ConversationId", "Picture", "MaxSize",
            "MaxPictures",
        },
        { // 16 Gal
            "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName",
            "HomePhone", "MobilePhone", "EmailAddress", "Picture", "Status", "Data",
        },
        { // 17 AirSyncBase
            "BodyPreference", "Type", "TruncationSize", "AllOrNone", null, "Body", "Data",
            "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",
            "FileReference", "Method", "ContentId", "ContentLocation", "IsInline",
            "NativeBodyType", "ContentType", "Preview", "BodyPartPreference", "BodyPart", "Status",
        },
        { // 18 Settings
            "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime",
            "OofMessage", "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown",
            "Enabled", "ReplyMessage", "BodyType", "DevicePassword", "Password",
            "DeviceInformation", "Model", "IMEI", "FriendlyName", "OS", "OSLanguage", "PhoneNumber",
            "UserInformation", "EmailAddresses", "SMTPAddress", "UserAgent", "EnableOutboundSMS",
            "MobileOperator", "PrimarySmtpAddress", "Accounts", "Account", "AccountId",
            "AccountName", "UserDisplayName", "SendDisabled", null, "RightsManagementInformation",
        },
        { // 19 DocumentLibrary
            "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden",
            "ContentLength", "ContentType",
        },
        { // 20 ItemOperations
            "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data",
            "Status", "Response", "Version", "Schema", "Part", "EmptyFolderContents",
            "DeleteSubFolders", "UserName", "Password", "Move", "DstFldId", "ConversationId",
            "MoveAlways",
        },
        { // 21 ComposeMail
            "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", null,
            "Source", "FolderId", "ItemId", "LongId", "InstanceId", "MIME", "ClientId", "Status",
            "AccountId",
        },
        { // 22 Email2
            "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId",
            "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc",
            "Sender", "CalendarType", "IsLeapMonth", "AccountId", "FirstDayOfWeek",
            "MeetingMessageType",
        },
        { // 23 Notes
            "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category",
        },
        { // 24 RightsManagement
            "RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",
            "RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed",
            "ForwardAllowed", "ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed",
            "ExportAllowed", "ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate",
            "TemplateID", "TemplateName", "TemplateDescription", "ContentOwner",
            "RemoveRightsManagementProtection",
        },
    };

    /**
     * Reverse of TAGS, keyed by namespace and name joined, for example "Email:Subject", with the
     * tag id as value; the static block fills it once and later code only reads it.
     */
    private static final HashMap<String, Integer> IDS = new HashMap<String, Integer>();
    static {
        // Token numbers start at 5 because lower values in every page belong to global tokens such
        // as SWITCH_PAGE and END, so index 0 is token 5. Example: Email's "Read" sits at index 16,
        // which gives the id (2 << 6) | 21 = 149.
        for (int page = 0; page < TAGS.length; page++) {
            for (int i = 0; i < TAGS[page].length; i++) {
                // Null slots are unused tokens and get no entry, so no name maps to them.
                if (TAGS[page][i] != null) {
                    IDS.put(PAGES[page] + ":" + TAGS[page][i], (page << 6) | (i + 5));
                }
            }
        }
    }

    private WbxmlHelper() {
    }

    /** The namespace of a tag id, e.g. "AirSync:". */
    public static String namespaceOf(int id) {
        return PAGES[id >> 6] + ":";
    }

    /** The tag name of a tag id, or null when the code page has no such token. */
    public static String nameOf(int id) {
        // Splits the id into page and token: 149 gives page 2 and token 21, so index 16, "Read".
        // Tokens below 5 and tokens past the end of the page's table return null rather than
        // throwing, and the parser relies on this to reject unknown tags.
        int page = id >> 6;
        int index = (id & 0x3F) - 5;
        if (page >= TAGS.length || index < 0 || index >= TAGS[page].length) {
            return null;
        }
        return TAGS[page][index];
    }

    /** The tag id of a tag in a namespace such as "Email:", or -1 when it has none. */
    public static int idOf(String namespace, String name) {
        // The namespace must end in the colon that namespaceOf and getNamespace produce: "Email:"
        // with "Read" finds 149, while "Email" with "Read" finds nothing and yields -1.
        Integer id = IDS.get(namespace + name);
        return id != null ? id : -1;
    }

    /**
     * Creates a WBXML pull parser for an ActiveSync response. Its tags carry the namespace of
     * their code page, whatever processNamespaces says; the flag is kept as the parser's
     * namespace feature.
     */
    public static XmlPullParser createParser(boolean processNamespaces) {
        // The flag is stored straight into the field rather than through setFeature. Namespaces
        // are reported either way, because getNamespace always derives them from the tag id.
        WbxmlParser parser = new WbxmlParser();
        parser.mProcessNamespaces = processNamespaces;
        return parser;
    }

    /** Creates a WBXML serializer for an ActiveSync request (version 1.3, UTF-8). */
    public static XmlSerializer createSerializer() {
        // The caller must call setOutput with an OutputStream, then startDocument, before the
        // first tag, because the header is written only in startDocument.
        return new WbxmlSerializer();
    }

    /**
     * Pull parser of ActiveSync WBXML. Adjacent text tokens come as one TEXT event; opaque data
     * is read as UTF-8 text. copyText streams an element's content without holding it.
     */
    public static final class WbxmlParser implements XmlPullParser {
        /**
         * Buffered wrapper of the caller's stream. copyData reads token bodies from it directly
         * and bypasses mPeek; each of its callers has already consumed any peeked byte by then.
         */
        private InputStream mIn;
        /**
         * -2 means no byte is held back; -1 cannot mark that state because it is the EOF value of
         * read().
         */
        private int mPeek = -2;
        private boolean mProcessNamespaces;
        /**
         * Current code page. A SWITCH_PAGE sets it, and it stays in effect across any number of
         * tags until the next switch.
         */
        private int mPage;
        private int mType = START_DOCUMENT;
        /**
         * True while the current START_TAG came from a token without the content flag.
         */
        private boolean mEmpty;
        /**
         * Set for an empty element, so that the next call yields its END_TAG without reading a
         * byte.
         */
        private boolean mPendingEnd;
        private String mText;
        /**
         * Tag ids of open elements, innermost last. An element stays on the stack during its
         * END_TAG event and is popped at the start of the following call.
         */
        private final ArrayList<Integer> mStack = new ArrayList<Integer>();
        /**
         * Id of the element of the current START_TAG or END_TAG event; getName and getNamespace
         * ignore it on other events.
         */
        private int mTag = -1;

        /**
         * Resets all parse state so that one parser can be reused. The encoding argument is
         * ignored: text is always decoded as UTF-8, and the charset in the header is read and
         * discarded on the first next().
         */
        public void setInput(InputStream in, String encoding) throws XmlPullParserException {
            mIn = new BufferedInputStream(in);
            mPeek = -2;
            mPage = 0;
            mType = START_DOCUMENT;
            mStack.clear();
            mTag = -1;
            mPendingEnd = false;
        }

        public void setInput(Reader in) throws XmlPullParserException {
            throw new XmlPullParserException("ActiveSync do not use character input");
        }

        /**
         * Returns a held-back byte before reading further, so a peek followed by a read yields the
         * same byte exactly once.
         */
        private int read() throws IOException {
            int b;
            if (mPeek != -2) {
                b = mPeek;
                mPeek = -2;
            } else {
                b = mIn.read();
            }
            return b;
        }

        /**
         * For places where more data must follow; EOF there means the body is truncated.
         */
        private int readByte() throws IOException {
            int b = read();
            if (b < 0) {
                throw new EOFException("Unexpected EOF");
            }
            return b;
        }

        /**
         * Looks one byte ahead without consuming it. An EOF is held back as -1 as well, so the
         * next read also reports it.
         */
        private int peek() throws IOException {
            if (mPeek == -2) {
                mPeek = mIn.read();
            }
            return mPeek;
        }

        /**
         * Decodes a WBXML multi-byte integer: seven bits per byte, most significant group first,
         * with the high bit set on every byte but the last. Example: 0x81 0x20 gives (1 << 7) |
         * 0x20 = 160.
         */
        private int readInt() throws IOException {
            int value = 0;
            int b;
            int count = 0;
            do {
                b = readByte();
                // Before each shift the top seven bits must be clear, or the shift would push bits
                // out of the int. With the five-byte limit, this keeps the result within 32 bits.
                if (++count > 5 || (value & 0xFE000000) != 0) {
                    throw new IOException("Cannot be minus value");
                }
                value = (value << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            // A fifth group can still set the sign bit, and that value is rejected here.
            if (value < 0) {
                throw new IOException("Cannot be minus value");
            }
            return value;
        }

        /**
         * The header has a version byte, a public id, a charset and a string table length. A
         * public id of 0 means the id is given as a string table index, which follows as another
         * integer.
         */
        private void readHeader() throws IOException {
            readByte(); // version
            if (readInt() == 0) {
                readInt(); // public id as a string table index
            }
            readInt(); // charset
            // A non-empty string table is refused, so string table references can never be
            // resolved, and nextToken rejects them as well.
            if (readInt() != 0) {
                throw new IOException("ActiveSync do not use String tables");
            }
        }

        /**
         * Delegates because this format has no event kinds that next would have to skip, so both
         * calls see the same events.
         */
        public int next() throws XmlPullParserException, IOException {
            return nextToken();
        }

        public int nextToken() throws XmlPullParserException, IOException {
            // The header is consumed lazily on the first call after setInput.
            if (mType == START_DOCUMENT) {
                readHeader();
            }
            // Popping here, not when END is read, keeps getDepth, getName and getNamespace on the
            // closing element while its END_TAG is current.
            if (mType == END_TAG) {
                mStack.remove(mStack.size() - 1);
            }
            mText = null;
            mEmpty = false;
            // Second half of an empty element: the last call returned START_TAG, this one returns
            // END_TAG, and mTag still names the element.
            if (mPendingEnd) {
                mPendingEnd = false;
                return mType = END_TAG;
            }
            // Becomes non-null once a text token is read. From then on, bytes are peeked, so the
            // first non-text token stays in mPeek for the next call.
            StringBuilder text = null;
            while (true) {
                int b = (text != null) ? peek() : read();
                // An EOF after text ends the TEXT event normally, and the EOF stays in mPeek for
                // the next call. An EOF with no open element is the normal end; with elements
                // still open, the body is truncated.
                if (b < 0) {
                    if (text != null) {
                        break;
                    }
                    if (!mStack.isEmpty()) {
                        throw new EOFException("Unexpected EOF");
                    }
                    return mType = END_DOCUMENT;
                }
                if (text != null) {
                    // Only STR_I, ENTITY and OPAQUE extend the text; anything else, a SWITCH_PAGE
                    // included, ends the TEXT event.
                    if (b != STR_I && b != ENTITY && b != OPAQUE) {
                        break;
                    }
                    read();
                }
                switch (b) {
                    case SWITCH_PAGE:
                        // The page byte follows the switch token directly.
                        mPage = readByte();
                        if (mPage >= TAGS.length) {
                            throw new IOException("invalid sp " + mPage);
                        }
                        break;
                    case END:
                        if (mStack.isEmpty()) {
                            throw new IOException("wbxml_parsing_error(undef)");
                        }
                        // END names no tag, so the closing element is taken from the stack top;
                        // popping waits for the next call.
                        mTag = mStack.get(mStack.size() - 1);
                        return mType = END_TAG;
                    case STR_I:
                    case ENTITY:
                    case OPAQUE:
                        if (text == null) {
                            text = new StringBuilder();
                        }
                        if (b == ENTITY) {
                            // An entity is a numeric character code; appendCodePoint also takes
                            // values beyond 16 bits and stores them as a surrogate pair.
                            text.appendCodePoint(readInt());
                        } else {
                            // Opaque content is turned into text the same way as an inline string;
                            // copyText gives the bytes unchanged.
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            copyData(b, bytes);
                            text.append(bytes.toString("UTF-8"));
                        }
                        break;
                    case STR_T:
                    case LITERAL:
                    case LITERAL | WITH_CONTENT:
                    case LITERAL | WITH_ATTRIBUTES:
                    case LITERAL | WITH_CONTENT | WITH_ATTRIBUTES:
                        throw new IOException("ActiveSync do not use String tables");
                    default:
                        // The remaining global tokens have low six bits from 0 to 4 combined with
                        // flag bits; none of them is a tag.
                        if ((b & 0x3F) < 5) {
                            throw new IOException("ActiveSync do not use token " + b);
                        }
                        // Because attributes are refused, getAttributeCount reports 0 at every
                        // START_TAG.
                        if ((b & WITH_ATTRIBUTES) != 0) {
                            throw new IOException("ActiveSync do not use attributes");
                        }
                        // The current page and the low six bits form the tag id. Example: on page
                        // 17, byte 0x4A (token 0x0A with the content flag) gives id 1098,
                        // AirSyncBase:Body.
                        mTag = (mPage << 6) | (b & 0x3F);
                        // Unused tokens, such as the null slots in TAGS, fail here instead of
                        // producing a nameless event.
                        if (nameOf(mTag) == null) {
                            throw new IOException("wbxml_parsing_error(undef) tag " + mTag);
                        }
                        mStack.add(mTag);
                        // An element without the content flag has no END token in the stream, so
                        // mPendingEnd produces its END_TAG.
                        mEmpty = (b & WITH_CONTENT) == 0;
                        mPendingEnd = mEmpty;
                        return mType = START_TAG;
                }
            }
            // Reached only through the breaks taken after text was gathered.
            mText = text.toString();
            return mType = TEXT;
        }

        /** Copies the body of an STR_I or OPAQUE token (already read) to out. */
        private void copyData(int token, OutputStream out) throws IOException {
            // An opaque body is a length integer followed by that many raw bytes. They are copied
            // in chunks of at most 8192 bytes, and the buffer is no larger than the data, so a
            // zero length copies nothing.
            long count = 0;
            if (token == OPAQUE) {
                int length = readInt();
                byte[] buffer = new byte[Math.min(length, 8192)];
                while (count < length) {
                    // Reading mIn directly is consistent because the token byte and the length
                    // went through read(), which leaves mPeek empty.
                    int n = mIn.read(buffer, 0, (int) Math.min(buffer.length, length - count));
                    if (n < 0) {
                        throw new EOFException("Unexpected EOF");
                    }
                    out.write(buffer, 0, n);
                    count += n;
                }
            } else {
                // An inline string runs up to a zero byte, which is consumed but not copied.
                int b;
                while ((b = readByte()) != 0) {
                    out.write(b);
                }
            }
        }

        /**
         * At the START_TAG of an element, writes the bytes of its inline strings and opaque data
         * to out and moves to its END_TAG. With decodeStrings, inline strings are base64 text and
         * are written decoded; opaque data is always written as it is.
         */
        public void copyText(OutputStream out, boolean decodeStrings)
                throws XmlPullParserException, IOException {
            // Works on the raw stream instead of on events, so a large body goes to out without
            // being built into a String.
            require(START_TAG, null, null);
            // An empty element has neither content nor an END byte; only its pending END_TAG needs
            // cancelling below.
            if (!mEmpty) {
                int b;
                // Only STR_I and OPAQUE may appear. A nested tag, entity or page switch ends the
                // loop and then fails the END check.
                while ((b = readByte()) == STR_I || b == OPAQUE) {
                    if (b == STR_I && decodeStrings) {
                        // Base64OutputStream with false decodes, and its close writes the last
                        // partial group, so it must be closed for each string. The wrapper turns
                        // that close into a flush, so out stays open.
                        OutputStream decoder = new Base64OutputStream(new FilterOutputStream(out) {
                            @Override
                            public void close() throws IOException {
                                flush();
                            }
                        }, false);
                        copyData(b, decoder);
                        decoder.close();
                    } else {
                        copyData(b, out);
                    }
                }
                if (b != END) {
                    throw new IOException("wbxml_parsing_error(undef)");
                }
            }
            // The element becomes the current END_TAG and stays on the stack, so the next call
            // pops it as after a read END. Clearing mPendingEnd keeps an empty element from being
            // closed twice.
            mPendingEnd = false;
            mType = END_TAG;
        }

        public int getEventType() {
            return mType;
        }

        public String getName() {
            // mTag means something only on tag events; TEXT and document events have no name.
            return (mType == START_TAG || mType == END_TAG) ? nameOf(mTag) : null;
        }

        public String getNamespace() {
            return (mType == START_TAG || mType == END_TAG) ? namespaceOf(mTag) : null;
        }

        public String getPrefix() {
            return null;
        }

        public String getText() {
            return mText;
        }

        /**
         * Returns a fresh array of the text, so the start is always 0; without text, both holder
         * slots are -1.
         */
        public char[] getTextCharacters(int[] holderForStartAndLength) {
            if (mText == null) {
                holderForStartAndLength[0] = -1;
                holderForStartAndLength[1] = -1;
                return null;
            }
            holderForStartAndLength[0] = 0;
            holderForStartAndLength[1] = mText.length();
            return mText.toCharArray();
        }

        public boolean isWhitespace() throws XmlPullParserException {
            // False outside TEXT events, because mText is null there.
            return mText != null && mText.trim().length() == 0;
        }

        public boolean isEmptyElementTag() throws XmlPullParserException {
            return mType == START_TAG && mEmpty;
        }

        public int getDepth() {
            // During an END_TAG this counts the closing element as well, since it is popped only
            // on the next call.
            return mStack.size();
        }

        /**
         * Namespaces come from code pages, not from declarations, so none is ever declared.
         */
        public int getNamespaceCount(int depth) throws XmlPullParserException {
            return 0;
        }

        public String getNamespacePrefix(int pos) throws XmlPullParserException {
            throw new IndexOutOfBoundsException();
        }

        public String getNamespaceUri(int pos) throws XmlPullParserException {
            throw new IndexOutOfBoundsException();
        }

        public String getNamespace(String prefix) {
            return null;
        }

        public int getAttributeCount() {
            // Returns -1 for events other than START_TAG, as the XmlPullParser interface
            // specifies.
            return mType == START_TAG ? 0 : -1;
        }

        public String getAttributeNamespace(int index) {
            throw new IndexOutOfBoundsException();
        }

        public String getAttributeName(int index) {
            throw new IndexOutOfBoundsException();
        }

        public String getAttributePrefix(int index) {
            throw new IndexOutOfBoundsException();
        }

        public String getAttributeType(int index) {
            throw new IndexOutOfBoundsException();
        }

        public boolean isAttributeDefault(int index) {
            throw new IndexOutOfBoundsException();
        }

        public String getAttributeValue(int index) {
            throw new IndexOutOfBoundsException();
        }

        public String getAttributeValue(String namespace, String name) {
            return null;
        }

        public void require(int type, String namespace, String name)
                throws XmlPullParserException, IOException {
            // A null namespace or name matches anything; only the event type is always checked.
            if (type != mType || (namespace != null && !namespace.equals(getNamespace()))
                    || (name != null && !name.equals(getName()))) {
                throw new XmlPullParserException("expected " + TYPES[type] + " " + namespace + name
                        + " " + getPositionDescription(), this, null);
            }
        }

        /**
         * For an empty element the next event is already its END_TAG, so the result is "". The
         * text comes back whole because adjacent text tokens are merged into one event.
         */
        public String nextText() throws XmlPullParserException, IOException {
            require(START_TAG, null, null);
            String result = "";
            if (next() == TEXT) {
                result = mText;
                next();
            }
            require(END_TAG, null, null);
            return result;
        }

        public int nextTag() throws XmlPullParserException, IOException {
            next();
            // Skips at most one whitespace TEXT event; since text is merged, one is enough.
            if (mType == TEXT && isWhitespace()) {
                next();
            }
            if (mType != START_TAG && mType != END_TAG) {
                throw new XmlPullParserException("expected tag " + getPositionDescription(), this,
                        null);
            }
            return mType;
        }

        public String getPositionDescription() {
            return TYPES[mType] + (getName() != null ? " " + getNamespace() + getName() : "");
        }

        public int getLineNumber() {
            return -1;
        }

        public int getColumnNumber() {
            return -1;
        }

        /**
         * Fixed, because text is always decoded as UTF-8 whatever charset the header names.
         */
        public String getInputEncoding() {
            return "UTF-8";
        }

        public void defineEntityReplacementText(String entityName, String replacementText)
                throws XmlPullParserException {
            throw new XmlPullParserException("ActiveSync do not use entity definitions");
        }

        /**
         * Only the namespace flag is stored, and it does not change the events. Other features may
         * be switched off but not on.
         */
        public void setFeature(String name, boolean state) throws XmlPullParserException {
            if (FEATURE_PROCESS_NAMESPACES.equals(name)) {
                mProcessNamespaces = state;
            } else if (state) {
                throw new XmlPullParserException("unsupported feature " + name);
            }
        }

        public boolean getFeature(String name) {
            return FEATURE_PROCESS_NAMESPACES.equals(name) && mProcessNamespaces;
        }

        public void setProperty(String name, Object value) throws XmlPullParserException {
            throw new XmlPullParserException("unsupported property " + name);
        }

        public Object getProperty(String name) {
            return null;
        }
    }

    /**
     * Serializer of ActiveSync WBXML. Tags are looked up by namespace ("<Page>:") and name; text
     * is written as inline strings, whitespace-only nodes, comments and prefixes are dropped.
     */
    public static final class WbxmlSerializer implements XmlSerializer {
        private OutputStream mOut;
        /**
         * Code page of the last tag written. It starts at 0, the page a WBXML body begins in, so
         * AirSync tags need no switch at first.
         */
        private int mPage;
        /**
         * Id of an element that was started but not yet written, or -1. Its token needs the
         * content flag, which is known only once content, a child or the end arrives.
         */
        private int mPending = -1;
        /**
         * Ids of open elements, innermost last; end pops from it, and the getters read its top.
         */
        private final ArrayList<Integer> mStack = new ArrayList<Integer>();

        /**
         * The encoding argument is ignored; text is always written as UTF-8, matching the header.
         */
        public void setOutput(OutputStream os, String encoding) throws IOException {
            mOut = os;
            mPage = 0;
            mPending = -1;
            mStack.clear();
        }

        public void setOutput(Writer writer) throws IOException {
            throw new IllegalStateException("WBXML needs an OutputStream");
        }

        /**
         * WbxmlParser.readHeader reads these four fields back.
         */
        public void startDocument(String encoding, Boolean standalone) throws IOException {
            // version 1.3, unknown public id, UTF-8, no string table
            mOut.write(new byte[] {0x03, 0x01, 0x6A, 0x00});
        }

        public void endDocument() throws IOException {
            // Open elements are closed first, so the body always ends balanced.
            while (!mStack.isEmpty()) {
                end();
            }
            flush();
        }

        /**
         * A pending tag gets the content flag because content or a child is about to follow it.
         */
        private void flushPending() throws IOException {
            if (mPending >= 0) {
                writeTag(mPending, WITH_CONTENT);
            }
        }

        /**
         * Example: id 149 while on page 0 writes SWITCH_PAGE, 2 and then 21 | flags; later Email
         * tags skip the switch.
         */
        private void writeTag(int id, int flags) throws IOException {
            int page = id >> 6;
            if (page != mPage) {
                mOut.write(SWITCH_PAGE);
                mOut.write(page);
                mPage = page;
            }
            mOut.write((id & 0x3F) | flags);
            // Once the tag is written nothing is pending, which is how end tells an empty element
            // from one already written.
            mPending = -1;
        }

        /** Opens the element with the given tag id. */
        public void start(int id) throws IOException {
            // A child makes its parent non-empty, so a pending parent is written with the content
            // flag before the child is held back.
            flushPending();
            mPending = id;
            mStack.add(id);
        }

        /** Closes the innermost open element; one without content is written as empty. */
        public void end() throws IOException {
            // When mPending is set it is always this element, because any child or content would
            // already have written it and cleared it.
            mStack.remove(mStack.size() - 1);
            if (mPending >= 0) {
                // Example: on page 0, startTag AirSync:Sync followed by endTag writes the single
                // byte 0x05 and no END.
                writeTag(mPending, 0);
            } else {
                mOut.write(END);
            }
        }

        public XmlSerializer startTag(String namespace, String name) throws IOException {
            // Unknown names raise an error instead of producing a wrong token, since tags are
            // written only as tokens.
            int id = idOf(namespace, name);
            if (id < 0) {
                throw new IOException("wbxml_parsing_error(undef) unknown tag " + namespace + name);
            }
            start(id);
            return this;
        }

        public XmlSerializer endTag(String namespace, String name) throws IOException {
            // The names are not checked; the innermost open element is closed whatever they say.
            end();
            return this;
        }

        public XmlSerializer text(String text) throws IOException {
            // Empty text writes nothing, so an element that got only empty text is still written
            // as empty. Example: text "1" inside Email:Read gives 0x55, 0x03, '1', 0x00, and
            // endTag adds END 0x01.
            if (text.length() > 0) {
                flushPending();
                mOut.write(STR_I);
                mOut.write(text.getBytes("UTF-8"));
                mOut.write(0);
            }
            return this;
        }

        public XmlSerializer text(char[] buf, int start, int len) throws IOException {
            return text(new String(buf, start, len));
        }

        /** Writes length bytes of in as opaque data of the open element. */
        public void opaque(InputStream in, long length) throws IOException {
            // The length is written first, so exactly length bytes must come from in; a shorter
            // stream raises EOFException after part of the body is already written.
            flushPending();
            mOut.write(OPAQUE);
            writeInt(length);
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new EOFException("Unexpected EOF");
                }
                mOut.write(buffer, 0, n);
                left -= n;
            }
        }

        /**
         * Inverse of WbxmlParser.readInt: seven-bit groups fill buf from its end, and every byte
         * but the last carries the continuation bit. Example: 160 becomes 0x81 0x20, and 0 becomes
         * a single 0x00.
         */
        private void writeInt(long value) throws IOException {
            byte[] buf = new byte[5];
            int i = buf.length;
            do {
                // The index is decremented before the right side runs, so i already names the slot
                // being filled; the last slot, i == 4, is the only one without 0x80.
                buf[--i] = (byte) ((value & 0x7F) | (i < buf.length - 1 ? 0x80 : 0));
                value >>= 7;
            } while (value != 0);
            mOut.write(buf, i, buf.length - i);
        }

        public void cdsect(String text) throws IOException {
            // CDATA has no WBXML form and is written as an inline string.
            text(text);
        }

        public XmlSerializer attribute(String namespace, String name, String value)
                throws IOException {
            throw new IOException("ActiveSync do not use attributes");
        }

        /**
         * Whitespace, comments, processing instructions and doctypes have no place in the body, so
         * these methods drop them.
         */
        public void ignorableWhitespace(String text) throws IOException {
        }

        public void comment(String text) throws IOException {
        }

        public void processingInstruction(String text) throws IOException {
        }

        public void docdecl(String text) throws IOException {
        }

        public void entityRef(String text) throws IOException {
            throw new IOException("ActiveSync do not use entity references");
        }

        /**
         * Namespaces map to code pages through idOf, so prefixes are ignored.
         */
        public void setPrefix(String prefix, String namespace) throws IOException {
        }

        public String getPrefix(String namespace, boolean generatePrefix) {
            return null;
        }

        public int getDepth() {
            return mStack.size();
        }

        public String getNamespace() {
            // Names the innermost open element from its tag id.
            return mStack.isEmpty() ? null : namespaceOf(mStack.get(mStack.size() - 1));
        }

        public String getName() {
            return mStack.isEmpty() ? null : nameOf(mStack.get(mStack.size() - 1));
        }

        public void setFeature(String name, boolean state) {
            // Switching a feature off is accepted, because none is ever on.
            if (state) {
                throw new IllegalStateException("unsupported feature " + name);
            }
        }

        public boolean getFeature(String name) {
            return false;
        }

        public void setProperty(String name, Object value) {
            throw new IllegalStateException("unsupported property " + name);
        }

        public Object getProperty(String name) {
            return null;
        }

        public void flush() throws IOException {
            // Writing a pending tag here commits it with the content flag, so an element flushed
            // between startTag and endTag gets an END byte even if it stays empty.
            flushPending();
            mOut.flush();
        }
    }
}
