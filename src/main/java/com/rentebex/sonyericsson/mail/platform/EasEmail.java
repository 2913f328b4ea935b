package com.rentebex.sonyericsson.mail.platform;

import android.net.Uri;
import android.provider.BaseColumns;

public class EasEmail {
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.email";

    public static class Folders implements EasDbSchema.FoldersColumns, BaseColumns {
        /**
         * The root, all, filter and favorite URIs are sub-paths under the folders segment that
         * CONTENT_URI points at, so each is a distinct URI from the plain folder URI.
         */
        public static final Uri CONTENT_URI_ROOT_FOLDERS = Uri.parse("content://" + AUTHORITY + "/" + "folders/root");
        public static final Uri CONTENT_URI_ALL  = Uri.parse("content://" + AUTHORITY + "/" + "folders/all");
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + "folders/filter");
        
        public static final Uri CONTENT_URI_FAVORITE = Uri.parse("content://" + AUTHORITY + "/" + "folders/favorite");
        
        /**
         * Raw SQL ORDER BY fragment sorting on the folder_type column, smallest type first.
         */
        public static final String DEFAULT_SORT_ORDER = "folder_type ASC";

        /**
         * The dir type describes a cursor over many folders; the item type below describes a
         * single folder row.
         */
        public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.folders";

        public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.folders";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "folders");

        /**
         * PATH repeats the segment used in CONTENT_URI but is not used to build it, so editing one
         * leaves the other unchanged.
         */
        public static final String PATH = "folders";
    }

    public static final class Commands implements EasDbSchema.CommandsColumns, BaseColumns {
        
        
        /**
         * Built the same way as the folder URI, with the commands segment after the authority.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "commands");

        public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.commands";

        public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.commands";

        public static final String PATH = "commands";
    }

    /**
     * Adds message columns to the item columns; several stored names differ from their constant
     * names, for example FROM is from_message and DATE is date_received, so raw SQL must use the
     * string values.
     */
    public interface MessagesColumns extends EasDbSchema.ItemsColumns {
        public static final String FROM = "from_message";
        public static final String DISPLAY_FROM = "display_from"; // Our
        // copy
        public static final String DISPLAY_TO = "display_to"; // Our
        // copy
        public static final String TO = "to_message";
        public static final String CC = "cc";
        public static final String BCC = "bcc";
        public static final String REPLY_TO = "reply_to";
        public static final String SUBJECT = "subject";
        public static final String DATE = "date_received";
        public static final String FLAGS = "flags";
        public static final String READ = "read";
        public static final String BODY = "body";
        public static final String BODY_TYPE = "body_type";
        public static final String ESTIMATED_SIZE = "estimated_size";
        public static final String MIME_DATA = "mime_data";
        public static final String BODY_TRUNCATED = "body_truncated";
        public static final String MIME_TRUNCATED = "mime_truncated";
        public static final String THREAD_TOPIC = "thread_topic";

        public static final String MESSAGE_TYPE = "message_type";
        public static final String MESSAGE_CLASS = "message_class";
        public static final String IMPORTANCE = "importance";
        public static final String REPORT_TYPE = "report_type";
        public static final String NATIVE_BODY_TYPE = "native_body_type";
        public static final String PREVIEW_BODY = "preview_body";
        public static final String FLAG_STATUS = "flag_status";
        public static final String REPLY_ACTION = "reply_action";
        public static final String REPLY_TIME = "reply_time";
        /**
         * Holds a bit field whose masks are the INFO_BITS_ constants in Messages.
         */
        public static final String INFO_BITS = "info_bits";
        public static final String FOLDER_TYPE = "folder_type";
        
        //True if message need to delete on server 
        public static final String DELETE_SYNC_ON_SERVER = "delete_sync_on_server";

        public static final String INTERNET_CPID = "internet_cpid";
        public static final String MIME_SIZE = "mime_size";

        public static final String SIGNATURE_STATE = "signature_state";
        public static final String SMIME_FLAGS = "smime_flags";
        public static final String SIGNATURE_CERT = "signature_cert";
    }

    public static class Messages implements MessagesColumns, BaseColumns {
        public static final int FLAGS_NONE = 0;

        public static final int FLAGS_FULL_FETCHING_WHEN_SYNC = 1;
      //Don't need to sync delete on server
        public static final int DONT_SYNC_ON_SERVER_NORMAL = 0;
      //Need sync delete on server
        public static final int DONT_SYNC_ON_SERVER_DELETE = 1;

        /**
         * Zero means fully fetched here, not unfetched: NOT_FETCHED is 1 and PARTLY_FETCHED is -1.
         */
        public static final int NOT_FETCHED = 1;
        public static final int PARTLY_FETCHED = -1;
        public static final int WHOLE_FETCHED = 0;

        // field INFO_BITS is bit-kept to indicate special circumstances
        public static final int INFO_BITS_HAS_ATTACHMENTS = (1 << 1);

        /**
         * The masks take bits 1 to 4, leaving the lowest bit unused; a message with attachments
         * and flags stores 2 | 8 = 10, and each mask is tested with (bits & mask) != 0.
         */
        public static final int INFO_BITS_HAS_MEETING_REQUEST = (1 << 2);

        public static final int INFO_BITS_HAS_FLAGS = (1 << 3);

        public static final int INFO_BITS_HAS_CATEGORIES = (1 << 4);
        
        public static final int SENDING_TYPE_NORMAL = 0;
        public static final int SENDING_TYPE_FORWARD = 1;
        public static final int SENDING_TYPE_REPLY = 2;
        public static final int SENDING_TYPE_MEETING_REQUEST = 3;

        /**
         * This name doubles as the query parameter key in CONTENT_URI_ALL_MAIL.
         */
        public static final String ALL_MAIL_IN_DELETE = "ALL_MAIL_IN_DELETE";

        /**
         * Messages.PATH is declared further down, but as a compile-time constant String it is
         * inlined, so this URI is never built from a null path.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + Messages.PATH);
        
        public static final Uri CONTENT_WIDGET_URI = Uri.parse("content://" + AUTHORITY + "/"
                + Messages.PATH + "/widget");
        
        /**
         * Parses the same string as CONTENT_WIDGET_URI, so the two URIs are equal.
         */
        public static final Uri CONTENT_WIDGET_FOR_SCROLL_URI = Uri
                .parse("content://" + AUTHORITY + "/" + Messages.PATH + "/widget");
        
        /**
         * Carries the query parameter SERVER with value 1, readable through
         * Uri.getQueryParameter("SERVER").
         */
        public static final Uri CONTENT_SERVER_URI = Uri.parse("content://" + AUTHORITY + "/"
                + Messages.PATH + "?SERVER=1");
        
        /**
         * Produces the messages path followed by ?ALL_MAIL_IN_DELETE=1.
         */
        public static final Uri CONTENT_URI_ALL_MAIL = Uri
                .parse("content://" + AUTHORITY + "/" + Messages.PATH + "?"
                        + ALL_MAIL_IN_DELETE + "=1");

        /**
         * Report type codes: NO_REPORT 0, DELIVERY_RECEIPT 1, NON_DELIVERY_RECEIPT 2, READ_REPORT
         * 3 and NON_READ_REPORT 4, with POST_RSS set apart at 15.
         */
        public static final int READ_REPORT = 3;

        public static final int POST_RSS = 15;
        public static final int NON_READ_REPORT = 4;
        public static final int NO_REPORT = 0;
        public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.messages";
        public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.messages";
        /**
         * DEFAULT_SORT_ORDER and DEFAULT_DATE_SORT_ORDER yield the same string, date_received
         * DESC.
         */
        public static final String DEFAULT_SORT_ORDER = DATE + " DESC";

        /**
         * COLLATE LOCALIZED is the Android SQLite collation that orders text by the current
         * locale; rows with equal subjects fall back to newest date first.
         */
        public static final String DEFAULT_SUBJECT_SORT_ORDER = SUBJECT + " COLLATE LOCALIZED ASC, "
                + DATE + " DESC";
        public static final String DEFAULT_FROM_SORT_ORDER = FROM + " COLLATE LOCALIZED ASC, "
                + DATE + " DESC";
        public static final String DEFAULT_DATE_SORT_ORDER = DATE + " DESC";
        /**
         * Because HIGH_IMPORTANCE is 2, NORMAL 1 and LOW 0, the descending sort lists
         * high-importance mail first, then newest within each level.
         */
        public static final String DEFAULT_PRIORITY_SORT_ORDER = IMPORTANCE + " DESC, " + DATE
                + " DESC";
        public static final String PATH = "messages";

        public static final int NORMAL_IMPORTANCE = 1;
        public static final int LOW_IMPORTANCE = 0;
        public static final int HIGH_IMPORTANCE = 2;
        
        public static final int SEEN = 1;
        public static final int UNSEEN = 0;
        
        //The UNSEEN_TEMP value only would be used to keep a seen/unseen status when
        //user switch unseen message from conversation view to single pane view,
        //after user come back from the single pane view, we will set this message to
        //UNSEEN value.
        public static final int UNSEEN_TEMP = 2;

        /**
         * Message type codes run 0 to 14 without gaps.
         */
        public static final int REGULAR_EMAIL_MESSAGE = 0;
        public static final int OUT_OF_OFFICE_MESSAGE = 1;
        public static final int SMIME_SECURED_MESSAGE = 2;
        public static final int SMIME_SIGNED_MESSAGE = 3;
        public static final int MEETING_NOTIFICATION = 4;
        public static final int VOICE_MESSAGE  = 5;
        public static final int MEETING_REQUEST_MESSAGE = 6;
        public static final int CANCELED_MEETING_NOTIFICATION = 7;
        public static final int ACCEPTED_MEETING_REQUEST = 8;
        public static final int TENTATIVELY_ACCEPTED_MEETING_REQUEST = 9;
        public static final int DECLINED_MEETING_REQUEST = 10;
        public static final int POST = 11;
        public static final int INFO_PATH_FORM = 12;
        public static final int VOICE_NOTES = 13;
        public static final int INVITATION_SHARING = 14;

        public static final int DELIVERY_RECEIPT = 1;
        public static final int NON_DELIVERY_RECEIPT= 2;

        /**
         * Body type codes start at 1, so 0 matches none of them.
         */
        public static final int PLAIN_TEXT = 1;
        public static final int HTML = 2;
        public static final int RTF = 3;
        public static final int MIME = 4;

        //S/MIME Flags
        // Used for non-smime message
        public static final int SMIME_NONE = 0x00000000;
        // Signed only message
        public static final int SMIME_SIGN = 0x00000001;
        //Encrypt only message
        public static final int SMIME_ENCRYPT = 0x00000002;
        //Signed and Encrypted both message
        public static final int SMIME_SIGN_AND_ENCRYPT = 0x00000003;
        //NDR
        public static final int SMIME_NDR = 0x00000010;

        // Used before the smime processing at all
        public static final int SMIME_FLAGS_UNKNOWN = 0;
        //For S/MIME Signed message
        public static final int SMIME_FLAGS_VERIFY_SIGNED_DONE = 1;
        /**
         * Verify and decryption outcomes use separate bits, 1 and 2 for verify and 4 and 8 for
         * decryption, so one value records both; a failed verify with a successful decryption
         * stores 2 | 4 = 6.
         */
        public static final int SMIME_FLAGS_VERIFY_SIGNED_FAILED = 2;
        //For S/MIME Decoded message
        public static final int SMIME_FLAGS_DECRYPTION_DONE = 4;
        /**
         * The combinations below work out to ALL_SUCCESS 5, ALL_FAILED 10,
         * PARTIAL_SUCCESS_FOR_ONLY_DECRYPTION 6 and PARTIAL_SUCCESS_FOR_ONLY_VERIFY_SIGNED 9.
         */
        public static final int SMIME_FLAGS_DECRYPTION_FAILED = 8;

        //Combination results of two smime processing
        //Successful result
        public static final int SMIME_FLAGS_ALL_SUCCESS =
                SMIME_FLAGS_VERIFY_SIGNED_DONE | SMIME_FLAGS_DECRYPTION_DONE;
        //failed result
        public static final int SMIME_FLAGS_ALL_FAILED =
                SMIME_FLAGS_VERIFY_SIGNED_FAILED | SMIME_FLAGS_DECRYPTION_FAILED;

        //Partially successful result, only decryption success
        public static final int SMIME_FLAGS_PARTIAL_SUCCESS_FOR_ONLY_DECRYPTION =
                SMIME_FLAGS_VERIFY_SIGNED_FAILED | SMIME_FLAGS_DECRYPTION_DONE;
        //Partially successful result, only signed verify success
        public static final int SMIME_FLAGS_PARTIAL_SUCCESS_FOR_ONLY_VERIFY_SIGNED =
                SMIME_FLAGS_DECRYPTION_FAILED | SMIME_FLAGS_VERIFY_SIGNED_DONE;

        //Folder types left out of the timescape sync
        public static final String sFolderTypeSelections = "folder_type not in (4,3,6,5)";
        
        /**
         * Returns the shared string as is; it is a complete selection with no ? placeholders, so
         * no selection arguments go with it.
         */
        public static String getTimescapeAllSyncSelection() {
            return sFolderTypeSelections;
        }

        // Folder types 3, 4, 5 and 6 are disabled
        public static boolean isEnableFolderType(int folderType) {
            // Returns false exactly for the four types in sFolderTypeSelections, so a folder
            // passes here only if the not-in clause would keep it; both lists must change
            // together. isEnableFolderType(2) returns true and isEnableFolderType(5) returns
            // false, and any unlisted value, negatives included, reaches default and returns true.
            switch (folderType) {
            case 4:
            case 3:
            case 6:
            case 5:
                return false;
            default:
                return true;
            }
        }
    }
}
