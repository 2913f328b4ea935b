/*
 * Serves the mail engine's data to other components as an Android ContentProvider and bundles
 * static helpers that read and write that data through a ContentResolver or straight through
 * SQLite. Each URI goes through the static UriMatcher to an integer code. query, insert, update,
 * delete, bulkInsert, getType and openFile then switch on that code to pick a table in one of two
 * databases. The first is the engine database held by mInternalDbHelper, used for settings,
 * accounts, sync profiles, folder kinds and logs. The second is the default account's mailbox
 * database, which getMailboxDb returns per call and which is null until an account and mailbox are
 * ready. Writes notify observers on the request URI, and several message and folder writes also
 * update an event stream or queue server commands.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustKeyManagerFactory;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.MethodElement;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.sync_mail.PlatformMailOperation;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.FilterSelectDialog;
import com.rentebex.sonyericsson.mail.ui.plugin.EventStreamService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import junit.framework.Assert;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * onCreate must run before any data call, because it creates the engine database helper that every
 * settings, account, sync-profile, folder-kind, category, password-history, UNC manager and
 * eventlog case uses without a null check.
 */
public final class EmailProvider extends ContentProvider {

    /**
     * Log tag reused by the nested helpers when they write to EasSettings.Eventlog or Log, so
     * engine log lines from this file share one tag.
     */
    static final String TAG = EmailProvider.class.getSimpleName();

    /**
     * Every CONTENT_URI, every MIME type string and every sUriMatcher entry below is built from
     * this value, so changing it changes every URI the provider answers to.
     */
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.email";

    /**
     * getSelectionForWidgetFilter uses the stored filter index to pick from a two-entry array of
     * localized strings, so only indices 0 and 1 can be read there.
     */
    public static final int DEFAULT_MAIL_FILTER_INDEX = 0;
    public static final int MAIL_ALL_FILTER_INDEX = 0;
    public static final int MAIL_UNREAD_FILTER_INDEX = 1;
    public static final int MAIL_ATTCHMENTS_FILTER_INDEX = 2;

    /**
     * Default SharedPreferences key whose string value getSelectionForWidgetFilter hands to
     * UiUtils.getCategoryFilterSelection; a missing key is passed on as null.
     */
    public static final String PREF_WIDGET_MAIL_CATEGORY_OPTION = "widget_mail_category_option";
    /**
     * Default SharedPreferences int key holding the widget's all/unread choice; it falls back to
     * DEFAULT_MAIL_FILTER_INDEX when unset.
     */
    public static final String PREF_WIDGET_MAIL_FILTER_OPTION = "widget_mail_filter_option";
    public static final String PREF_WIDGET_MAIL_FILTER_OPTION_EMAIL = "widget_mail_filter_option_email";
    public static final String PREF_WIDGET_MAIL_FILTER_OPTION_FOLDER = "widget_mail_filter_option_folder";
    public static final String PREF_WIDGET_MAIL_FILTER_OPTION_PRIORITY = "widget_mail_filter_option_priority";

    /**
     * Columns of the message filter settings table
     */
    public static interface MessageFilterColumns {
        /**
         * The row ID of the folder.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String FOLRDER_ROWID = "folder_rowid";

        /**
         * The sort type.
         * <P>Type: INTEGER</P>
         */
        public static final String SORTING = "sorting";

        /**
         * filter string.
         * <P>Type: TEXT </P>
         */
        public static final String FILTER = "filter";

    }

    /**
     * The filter_settings path is routed by query, insert, update and delete to the mailbox
     * database's messages_filter table, not to a table named after the path, so every operation
     * yields nothing while no account is ready.
     */
    public static final class FilterSettings implements MessageFilterColumns, BaseColumns {

        /**
         * Filter Settings
         */
        static final String PATH = "filter_settings";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
                + " ASC";

        /**
         * Built as "vnd.android.cursor.dir/vnd." + AUTHORITY + ".filter_settings"; getType has no
         * FILTER_SETTINGS case, so it throws for this URI instead of returning this string.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;
    }

    /**
     * Columns of the GAL search result table
     */
    public static interface SearchGALColumns {

        /**
         * The alias of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String ALIAS = "alias";

        /**
         * The Display Name of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_NAME = "display_name";

        /**
         * The e-mail address of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String EMAIL_ADDRESS = "email_address";

        /**
         * the company of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String COMPANY = "company";

        /**
         * the office of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String OFFICE = "office";

        /**
         * the first name of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String FIRST_NAME = "first_name";

        /**
         * the last name of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String LAST_NAME = "last_name";

        /**
         * the title of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String TITLE = "title";

        /**
         * the phone of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String PHONE = "phone";

        /**
         * the home phone of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String HOME_PHONE = "home_phone";

        /**
         * the mobile phone of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String MOBILE_PHONE = "mobile_phone";

        /**
         * the picture of the recipient
         * <P>Type: TEXT</P>
         */
        public static final String PICTURE = "picture";
    }

    /**
     * The search_gal path maps to the mailbox search_gal table for query, insert and delete;
     * update and getType have no case for it and throw IllegalArgumentException.
     */
    public static final class SearchGAL implements SearchGALColumns, BaseColumns {

        /**
         * Search Result
         */
        static final String PATH = "search_gal";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
                + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;

    }

    /**
     * An interface of Flag constants
     */
    public static interface FlagsColumns {
        /**
         * The flag status.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String STATUS = "status";

        /**
         * The subject of the flag.
         * <P>Type: TEXT</P>
         */
        public static final String SUBJECT = "subject";

        /**
         * The Date of the flag.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String ORDINAL_DATE = "ordinal_date";

        /**
         * The sub order Date of the flag.
         * <P>Type: TEXT</P>
         */
        public static final String SUB_ORDINAL_DATE = "sub_ordinal_date";

        /**
         * The Complete Time of the flag.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String COMPLETE_TIME = "complete_time";

        /**
         * The Utc start date of the flag.
         * <P>Type: TEXT</P>
         */
        public static final String UTC_START_DATE = "utc_start_date";

        /**
         * The Utc due date of the flag.
         * <P>Type: TEXT</P>
         */
        public static final String UTC_END_DATE = "utc_end_date";

        /**
         * The start date of the flag.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String START_DATE = "start_date";

        /**
         * The due date of the flag.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DUE_DATE = "due_date";

        /**
         * The date completed of the flag.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DATE_COMPLETED = "date_completed";

        /**
         * The Reminder of the flag.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String REMINDER_SET = "reminder_set";

        /**
         * The Reminder time.
         * <P>Type: TEXT</P>
         */
        public static final String REMINDER_TIME = "reminder_time";

        /**
         * The type of the flag.
         * <P>Type: TEXT</P>
         */
        public static final String FLAG_TYPE = "flag_type";

        /**
         * The Id of the message to which the flag is associated.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String MESSAGE_ID = "message_id";

    }

    /**
     * Email flag table
     */
    public static final class Flags implements FlagsColumns, BaseColumns {

        /**
         * Flags table path
         */
        static final String PATH = "flags";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY
                + "/" + PATH + "/filter");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
                + " ASC";

        /**
         * Rows behind this contract live in the mailbox flags table; the FLAG code supports query,
         * insert, update and delete on the whole table, and getType throws for it.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;

        /**
         * Status Flag is cleared
         */
        public static final int STATUS_CLEARED = 0;

        /**
         * Status Flag is Complete
         */
        public static final int STATUS_COMPLETE = 1;

        /**
         * Status flag is Active
         */
        public static final int STATUS_ACTIVE = 2;
    }

    /**
     * An interface for the EAS sync master table
     */
    public static interface SyncMasterColumns {
        /**
         * The last synchronization date of the mailbox.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String SYNC_DATE = "sync_date";

        /**
         * The synchronization key for the mailbox.
         * <P>Type: TEXT</P>
         */
        public static final String SYNC_KEY = "sync_key";

        /**
         * The local version of the mailbox.
         * <P>Type: INTEGER</P>
         */
        public static final String SYNC_MARK = "sync_mark";

        /**
         * The folder synchronization required flag.
         * <P>Type: INTEGER (boolean)</P>
         */
        public static final String SYNC_DIRTY = "sync_dirty";
    }

    /**
     * Sync master table
     */
    public static final class SyncMaster implements SyncMasterColumns, BaseColumns {

        /**
         * Sync master table path
         */
        static final String PATH = "sync_master";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * getType returns this for the sync_master path; its rows are in the mailbox database, so
         * queries return null and writes change nothing until an account is ready.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;
    }

    /**
     * Column names of local_messages_meta; the Messages helpers read that table directly from the
     * mailbox database by message_id, and saveLocalMail fills it through MailboxManager, because
     * no URI here reaches it.
     */
    public static interface LocalMessagesMetaColumns {
        /**
         * The Id of the message to which these meta data are associated.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String MESSAGE_ID = "message_id";

        /**
         * Sending type.
         * <P>Type: Integer</P>
         */
        public static final String SENDING_TYPE = "sending_type";

        /**
         * Original Item Row Id
         * <P>Type: Integer</P>
         */
        public static final String ORIGINAL_MESSAGE_ID = "original_message_id";

        /**
         * Flag to indicate whether read report is required or not
         * <P>Type: Integer</P>
         */
        public static final String READ_REPORT = "read_report";

        /**
         * Inline Meta Data
         * <P>Type: TEXT</P>
         */
        public static final String INLINE_META_DATA = "inline_meta_data";

        /**
         * MimeType
         * <P>Type: TEXT</P>
         */
        public static final String MIME_TYPE = "mimeType";

        /**
         * This column indicates whether message to be sent is SMIME encrypted or SMIME signed
         * messages
         * <P>Type: INTEGER</P>
         */
        public static final String SMIMEM_TYPE = "smime_type";

        /**
         * This column indicates the number of recipients certificates to be considered during
         * message encryption.
         * <P>Type: INTEGER</P>
         */
        public static final String RECIPIENT_CERTS_COUNT = "recipient_certs_count";
    }

    /**
     * Columns of the attachments table
     */
    public static interface AttachmentsColumns {

        /**
         * The row ID of the owning message.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String MESSAGE_ID = "message_id";

        /**
         * The display name of the attachment
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_NAME = "_display_name";

        /**
         * The size of the attachment in bytes
         * <P>Type: INTEGER</P>
         */
        public static final String SIZE = "_size";

        /**
         * The mime type of the attachment
         * <P>Type: TEXT</P>
         */
        public static final String MIME_TYPE = "mime_type";

        /**
         * The local file where the attachment is stored
         * <P>Type: TEXT</P>
         */
        public static final String DATA = "_data";

        /**
         * The location of the attachment on the server
         * <P>Type: TEXT</P>
         */
        public static final String PATH_ON_SERVER = "server_path";

        /**
         * If attachment download is ongoing then 1, else 0.
         * <P>Type: INTEGER</P>
         */
        public static final String DOWNLOAD_ONGOING = "download_ongoing";
        /**
         * The content ID for this attachment
         * <P>Type: TEXT</P>
         */
        public static final String CONTENT_ID = "content_id";

        /**
         * The attachment is an inline one or not.
         * <P>Type: INTEGER</P>
         */
        public static final String IS_INLINE = "is_inline";

        /**
         * The content location of the attachment
         * <P>Type: TEXT</P>
         */
        public static final String CONTENT_LOCATION = "content_location";

        /**
         * The method of the attachment
         * <P>Type: TEXT</P>
         */
        public static final String METHOD = "method";
    }

    /**
     * The attachments table
     */
    public static final class Attachments implements AttachmentsColumns, BaseColumns {

        /**
         * Attachments table path
         */
        static final String PATH = "attachments";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * Appending a message row id gives attachments/filter/<id>, matched as
         * ATTACHMENTS_WITH_FILTER: query restricts rows to that message_id and insert fills
         * message_id from the path when the values lack it.
         */
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY
                + "/" + PATH + "/filter");

        /**
         * Appending a message row id gives attachments/message/<id>; only delete handles it,
         * removing the cached files on disk first and then the attachment rows of that message.
         */
        public static final Uri CONTENT_WITH_MESSAGE_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH + "/message");

        /**
         * Fixed segment after the local path in URIs from getAttachmentFileUri; openFile reads
         * segment 3 and treats anything other than THUMBNAIL as a request for the raw file.
         */
        public static final String FORMAT_RAW = "RAW";
        /**
         * Marks a thumbnail request; openFile then reads width and height from segments 4 and 5
         * and serves a PNG from the cache directory.
         */
        public static final String FORMAT_THUMBNAIL = "THUMBNAIL";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;

        /**
         * isInline compares the stored value with 1, so only IS_INLINE_YES counts as inline; 0,
         * any other number or NULL reads as not inline.
         */
        public static final int IS_INLINE_NO = 0;
        public static final int IS_INLINE_YES = 1;

        /*
         * a simple file attachment
         */
        public static final int METHOD_REGULAR_ATTACHMENT = MethodElement.REGULAR_ATTACHMENT
                .enumValue();
        /*
         * an attached item
         */
        public static final int METHOD_EMBEDDED_MSG = MethodElement.ATTACH_EMBEDDED_MSG
                .enumValue();
        /*
         * an OLE attachment
         */
        public static final int METHOD_OLE = MethodElement.ATTACH_OLE.enumValue();

        /**
         * @return long messageRid of the calling email
         * @exception IllegalStateException when cannot find the attachment by rid
         */
        static long getMessageRid(ContentResolver resolver, long attachmentRid)
                throws IllegalStateException {
            // The lookup goes through this provider's ATTACHMENTS_ID query, which reads the
            // mailbox database; with no ready account the query returns null and the method
            // reaches the exception just like for a missing row.
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.MESSAGE_ID
            };
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            throw new IllegalStateException("attachment not found:" + attachmentRid);
        }

        /**
         * Returns null both when the row is missing and when its server_path column is NULL, so
         * the caller cannot tell these apart from the result.
         */
        static String getPathOnServer(ContentResolver resolver, long attachmentRid) {
            String pathOnSrv = null;
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.PATH_ON_SERVER
            };
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        pathOnSrv = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return pathOnSrv;
        }

        /**
         * Returns null when the row is missing or the display name column is NULL; a ready mailbox
         * database is needed, since the query otherwise yields no cursor.
         */
        public static String getDisplayName(ContentResolver resolver, long attachmentRid) {
            String dispName = null;
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.DISPLAY_NAME
            };
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        dispName = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return dispName;
        }

        /**
         * Unlike the string lookups it throws when the row is absent, because an int has no null
         * to return; a NULL column reads as 0 through getInt.
         */
        static int getMethod(ContentResolver resolver, long attachmentRid)
                throws IllegalStateException {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.METHOD
            };
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
            throw new IllegalStateException("attachment not found:" + attachmentRid);
        }

        /**
         * A missing row throws rather than returning false, so a caller that gets false knows the
         * row exists and holds a value other than 1.
         */
        static boolean isInline(ContentResolver resolver, long attachmentRid) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.IS_INLINE
            };
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getInt(0) == 1;
                    }
                } finally {
                    c.close();
                }
            }
            throw new IllegalStateException("attachment not found:" + attachmentRid);
        }

        /**
         * Selects attachments of one message that are inline and still have NULL _data, which
         * holds no local path yet; after setAttachmentLocalPath a row drops out of this set.
         * Example: message 42 with three inline parts, one already stored, yields two row ids. No
         * matches give null, not an empty array.
         */
        static long[] getInlineImageAttachmentRids(ContentResolver resolver, long messageRid) {
            String selection = AttachmentsColumns.MESSAGE_ID + "=" + messageRid + " AND ("
                    + AttachmentsColumns.DATA + " IS NULL AND " + AttachmentsColumns.IS_INLINE
                    + "=1)";
            Cursor c = resolver.query(CONTENT_URI, new String[] {
                BaseColumns._ID
            }, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // The array is sized from getCount and filled by moving the cursor once
                        // per slot, so its order is the cursor order, which has no sort clause.
                        final long[] attachmentRids = new long[c.getCount()];
                        for (int i = 0; i < attachmentRids.length; ++i) {
                            attachmentRids[i] = c.getLong(0);
                            c.moveToNext();
                        }
                        return attachmentRids;
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Sums _size over the same set getInlineImageAttachmentRids selects: two pending inline
         * images of 1200 and 800 bytes give 2000. A NULL size reads as 0, and no match or a failed
         * query gives 0.
         */
        public static long getInlineImageAttachmentFilesSize(ContentResolver resolver,
                long messageRid) {
            String selection = AttachmentsColumns.MESSAGE_ID + "=" + messageRid + " AND ("
                    + AttachmentsColumns.DATA + " IS NULL AND " + AttachmentsColumns.IS_INLINE
                    + "=1)";
            Cursor c = resolver.query(CONTENT_URI, new String[] {
                AttachmentsColumns.SIZE
            }, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        long totalSize = 0;
                        do {
                            totalSize += c.getLong(0);
                        } while (c.moveToNext());
                        return totalSize;
                    }
                } finally {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * The selection checks only is_inline=0 and never _data or the mime type, so stored and
         * pending non-inline attachments of every type are returned; it gives null when the
         * message has none.
         */
        public static long[] getNonInlineImageAttachmentRids(ContentResolver resolver,
                long messageRid) {
            String selection = AttachmentsColumns.MESSAGE_ID + "=" + messageRid + " AND ("
                    + AttachmentsColumns.IS_INLINE + "=0)";
            Cursor c = resolver.query(CONTENT_URI, new String[] {
                BaseColumns._ID
            }, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        final long[] attachmentRids = new long[c.getCount()];
                        for (int i = 0; i < attachmentRids.length; ++i) {
                            attachmentRids[i] = c.getLong(0);
                            c.moveToNext();
                        }
                        return attachmentRids;
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Writing _data marks the attachment as stored locally: it leaves the pending set of
         * getInlineImageAttachmentRids, and openFile will then accept a URI whose path segment
         * equals this value. True when at least one row changed.
         */
        static boolean setAttachmentLocalPath(ContentResolver resolver, long attachmentRid,
                String fullPath) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            ContentValues values = new ContentValues();
            values.put(AttachmentsColumns.DATA, fullPath);
            return resolver.update(uri, values, null, null) > 0;
        }

        /**
         * getType for a RAW attachment URI returns the value written here, and openFile uses that
         * result to decide whether a thumbnail can be made.
         */
        static boolean setAttachmentMimeType(ContentResolver resolver, long attachmentRid,
                String contentType) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            ContentValues values = new ContentValues();
            values.put(AttachmentsColumns.MIME_TYPE, contentType);
            return resolver.update(uri, values, null, null) > 0;
        }

        /**
         * Reads the recorded _size; a missing row, a failed query and a size of 0 all give 0.
         */
        public static long getAttachmentFileSize(ContentResolver resolver, long attachmentRid) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.SIZE
            };
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * Joins the row id from the URI's last segment and the display name with an underscore:
         * .../attachments/17 and "a.pdf" give "17_a.pdf". A last segment that is not a number
         * makes ContentUris.parseId throw NumberFormatException.
         */
        public static String getAttachmentFileName(Uri attachmentFileUri, String displayFileName) {
            return "" + ContentUris.parseId(attachmentFileUri) + "_" + displayFileName;
        }

        /**
         * Builds attachments/<rid>/<fullPath>/<fileName>/THUMBNAIL/<w>/<h>; appendPath encodes
         * each value, so a path containing slashes stays a single segment and decodes back through
         * getPathSegments.
         */
        public static Uri getAttachmentThumbnailFileUri(long attachmentRid,
                String fullPath, String fileName, int thumbWidth, int thumbHeight) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(attachmentRid))
                    .appendPath(fullPath).appendPath(fileName)
                    .appendPath(FORMAT_THUMBNAIL).appendPath(Integer.toString(thumbWidth))
                    .appendPath(Integer.toString(thumbHeight)).build();
        }

        /**
         * A NULL server_path means the file was stored locally, and its _data value is parsed
         * directly as a URI. Otherwise a RAW URI is built from the row id and the _data path, so
         * the file is later served by openFile. The row id is taken from attachmentUri's last
         * segment, which must therefore be attachments/<id>.
         */
        public static Uri getAttachmentFileUri(Context context, Uri attachmentUri)
                throws IllegalStateException {
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(attachmentUri, new String[] {
                    AttachmentsColumns.DATA, AttachmentsColumns.PATH_ON_SERVER
                }, null, null,
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        if (c.getString(1) == null) { // file is a local one
                            return Uri.parse(c.getString(0));
                        } else {
                            return getAttachmentFileUri(ContentUris.parseId(attachmentUri),
                                    c.getString(0));
                        }
                    }
                } finally {
                    c.close();
                }
            }
            throw new IllegalStateException("Invalid uri:" + attachmentUri);
        }

        public static Uri getFileSchemeUri(Context context, Uri attFileUri)
                throws IllegalStateException {
            String filename = attFileUri.getPathSegments().get(2);
            Uri uri = Uri.parse(filename);
            // check if file is a local one
            if (uri.getScheme() == null) {
                File file = new File(filename);
                uri = Uri.fromFile(file);
            }
            return uri;
        }

        public static Uri getAttachmentFileUri(long attachmentRid, String pathOnServer) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(attachmentRid))
                    .appendPath(pathOnServer).appendPath(FORMAT_RAW).build();
        }

        public static Uri getFilteredAttachmentsUri(long messageId) {
            return ContentUris.withAppendedId(CONTENT_FILTER_URI, messageId);
        }

        /**
         * Returns null when the row is missing or its content_id is NULL; the value is read as
         * stored.
         */
        static String getContentId(ContentResolver resolver, long attachmentRid) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, attachmentRid);
            String[] projection = new String[] {
                AttachmentsColumns.CONTENT_ID
            };
            String contentId = null;
            Cursor c = resolver.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        contentId = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return contentId;
        }

        /**
         * Checks whether the given mime type matches the test. The test may be a full mime type or
         * a class of mime types (e.g. image/*).
         * 
         * @param mimeType the actual mime type
         * @param test the checked class of mime types
         * @return true if test is equal to the actual mime type or represents its class
         */
        private static boolean mimeTypeMatches(String mimeType, String test) {
            // this is required, because the replaceAll uses regular expression and the "*" is
            // reserved
            final String testRegex = test.replaceAll("\\*", "\\.\\*");

            return mimeType.matches(testRegex);
        }

        /**
         * Only image types are decoded; for every other type it returns null without reading the
         * stream, and openFile then returns no descriptor.
         */
        static Bitmap createThumbnail(String mimeType, InputStream in) {
            if (mimeTypeMatches(mimeType, "image/*")) {
                return createImageThumbnail(in);
            }
            return null;
        }

        /**
         * Decodes at full resolution, and the caller scales afterwards; BitmapFactory also returns
         * null for data it cannot decode, so null covers both a failure and a non-image stream.
         */
        static Bitmap createImageThumbnail(InputStream in) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (OutOfMemoryError e) {
                // Decoding the thumbnail creates an out of memory error. Ignore the
                // error, which will result in the image not being loaded.
            } catch (Exception e) {
                // Ignore any exception
                // Not using the thumbnail
            }
            return bitmap;
        }

        /**
         * Routed to the ATTACHMENTS_WITH_MESSAGE_ID delete case, which removes each stored file on
         * disk before deleting the rows, then notifies on this URI.
         */
        public static void deleteAllByMessageId(Context context, long messageId) {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(ContentUris.withAppendedId(CONTENT_WITH_MESSAGE_URI, messageId), null,
                    null);
        }

        /**
         * Inserts through the ATTACHMENTS case; the result is null when no mailbox database is
         * ready or the insert fails, because insertInternal builds a URI only for an id above 0.
         */
        public static Uri saveItem(Context context, ContentValues values) {
            ContentResolver resolver = context.getContentResolver();
            return resolver.insert(CONTENT_URI, values);
        }
    }

    /**
     * Columns of the meeting requests table
     */
    public static interface MeetingRequestsColumns {

        /**
         * The row ID of the message.
         * <P>
         * Type: INTEGER (long)
         * </P>
         */
        public static final String MESSAGE_ID = "message_id";

        /**
         * End time.
         */
        public static final String END_TIME = "end_time";

        /**
         * Start time.
         */
        public static final String START_TIME = "start_time";

        /**
         * DtStamp.
         */
        public static final String DT_STAMP = "dt_stamp";

        /**
         * Organizer of the meeting.
         */
        public static final String ORGANIZER = "organizer";

        /**
         * The location of the meeting.
         */
        public static final String LOCATION = "location";

        /**
         * The instance type of the meeting.
         */
        public static final String INSTANCE_TYPE = "instance_type";

        public static final String RECURRENCE_ID = "recurrence_id";

        public static final String RECURRENCE_TYPE = "recurrence_type";

        public static final String RECURRENCE_INTERVAL = "recurrence_interval";

        public static final String RECURRENCE_OCCURRENCES = "recurrence_occurrences";

        /**
         * Whether the event is an all day event.
         */
        public static final String All_DAY_EVENT = "all_day_event";

        /**
         * The reminder of the meeting.
         */
        public static final String REMINDER = "reminder";

        public static final String RECURRENCE_UNTIL = "recurrence_until";

        /**
         * The sensitivity of the meeting.
         */
        public static final String SENSITIVITY = "sensitivity";

        /**
         * Meeting's BusyStatus Value.
         */
        public static final String BUSY_STATUS = "busy_status";

        /**
         * Whether a response is requested.
         */
        public static final String RESPONSE_REQUESTED = "response_requested";

        /**
         * The time zone of the meeting.
         */
        public static final String TIME_ZONE = "time_zone";

        /**
         * The global object id of the meeting.
         */
        public static final String GLOBAL_OBJ_ID = "global_obj_id";

        public static final String RECURRENCE_MONTH_OF_YEAR = "recurrence_month_of_year";

        public static final String RECURRENCE_DAY_OF_WEEK = "recurrence_day_of_week";

        public static final String RECURRENCE_DAY_OF_MONTH = "recurrence_day_of_month";

        public static final String RECURRENCE_WEEK_OF_MONTH = "recurrence_week_of_month";
    }

    /**
     * Rows live in the mailbox meeting_requests table; meeting_requests/<id> addresses one row for
     * query, update and delete, and isMeetingResponseRequested reads it by message_id instead.
     */
    public static final class MeetingRequests implements MeetingRequestsColumns, BaseColumns {

        /**
         * Meeting requests table path
         */
        static final String PATH = "meeting_requests";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY
                + "/" + PATH + "/filter");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
                + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;

        /**
         * Same value as BUSY_STATUS_BUSY, so a meeting without an explicit status reads as busy.
         */
        public static final int DEFAULT_BUSY_STATUS = 0;

        /**
         * Meeting's BusyStatus Value 3: Out of office
         */
        public static final int BUSY_STATUS_OOF = 3;

        /**
         * Meeting's BusyStatus Value 0: Busy
         */
        public static final int BUSY_STATUS_BUSY = 0;

        /**
         * Meeting's BusyStatus Value 1: Free
         */
        public static final int BUSY_STATUS_FREE = 1;

        /**
         * Meeting's BusyStatus Value 2: Tentative
         */
        public static final int BUSY_STATUS_TENTATIVE = 2;

        /**
         * Same value as SENSITIVITY_NORMAL, so a meeting without an explicit sensitivity reads as
         * normal.
         */
        public static final int DEFAULT_SENSITIVITY = 0;

        /**
         * Meeting's Sensitivity Value 0 Normal Meeting. <BR/>
         */
        public static final int SENSITIVITY_NORMAL = 0;

        /**
         * Meeting's Sensitivity Value 1: Personal Meeting <BR/>
         */
        public static final int SENSITIVITY_PERSONAL = 1;

        /**
         * Meeting's Sensitivity 2: Private Meeting <BR/>
         */
        public static final int SENSITIVITY_PRIVATE = 2;

        /**
         * Meeting's Sensitivity 3: Confidential Meeting
         */
        public static final int SENSITIVITY_CONFIDENTIAL = 3;

    }

    /**
     * Name/value store in the engine database's engine_settings table: every value is saved as
     * text, and the typed getters parse it back, so putLong(x, 300) stores "300" and getLong reads
     * 300L.
     */
    static final class EngineSettings implements EasSettings.EngineSettingsColumns, BaseColumns {

        /**
         * Engine settings table path
         */
        static final String PATH = "engine_settings";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID
                + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;

        /**
         * The name of the setting which specifies the version of protocol events handling.
         */
        public static final String EVENTS_VERSION = "events_version";

        /**
         * The name of the setting which specifies the version of Sync Profile.
         */
        public static final String SYNC_PROFILE_VERSION = "sync_profile_version";

        /**
         * Returns -1 when no row has the name; putString relies on this sentinel to choose insert
         * over update. If several rows share a name, only the first row's id is returned.
         */
        public static long getId(ContentResolver cr, String name) {
            final Cursor c = cr.query(CONTENT_URI, new String[] {
                BaseColumns._ID
            },
                    "name=?", new String[] {
                        name
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            return -1;
        }

        /**
         * Same lookup on a raw database handle, bypassing the provider, so it works where only the
         * SQLiteDatabase is at hand and triggers no change notification.
         */
        public static long getId(SQLiteDatabase db, String name) {
            final Cursor c = db.query(PATH, new String[] {
                BaseColumns._ID
            }, "name=?", new String[] {
                name
            }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            return -1;
        }

        /**
         * Returns null for an absent name or a NULL value; it reads the raw table, not the
         * provider.
         */
        public static String getString(SQLiteDatabase db, String name) {
            String value = null;
            final Cursor c = db.query(PATH, new String[] {
                "value"
            }, "name=?", new String[] {
                name
            }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        value = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return value;
        }

        /**
         * Goes through the ENGINE_SETTINGS query of this provider; null means absent, a NULL value
         * or no cursor.
         */
        public static String getString(ContentResolver cr, String name) {
            String value = null;
            final Cursor c = cr.query(CONTENT_URI, new String[] {
                "value"
            },
                    "name=?", new String[] {
                        name
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        value = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return value;
        }

        /**
         * Only an absent row gives defaultValue; a stored value that is not a number, such as
         * "abc", throws NumberFormatException instead.
         */
        public static long getLong(ContentResolver cr, String name, long defaultValue) {
            final String value = getString(cr, name);
            return value != null ? Long.valueOf(value) : defaultValue;
        }

        /**
         * As with getLong, "42" gives 42, an absent row gives defaultValue and non-numeric text
         * throws NumberFormatException.
         */
        public static int getInt(ContentResolver cr, String name, int defaultValue) {
            final String value = getString(cr, name);
            return value != null ? Integer.valueOf(value) : defaultValue;
        }

        /**
         * Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
         * reads as false rather than as defaultValue.
         */
        public static boolean getBoolean(ContentResolver cr, String name, boolean defaultValue) {
            final String value = getString(cr, name);
            return value != null ? Boolean.valueOf(value) : defaultValue;
        }

        /**
         * Upsert in two steps: getId decides between inserting a new name/value row and updating
         * the value of every row with that name. Returns true when a row was inserted or at least
         * one was updated.
         */
        public static boolean putString(ContentResolver cr, String name, String value) {
            final ContentValues values = new ContentValues();
            values.put("value", value);
            if (getId(cr, name) == -1) {
                values.put("name", name);
                return cr.insert(CONTENT_URI, values) != null;
            }
            return cr.update(CONTENT_URI, values, "name=?", new String[] {
                name
            }) > 0;
        }

        /**
         * Same upsert on the raw table; SQLiteDatabase.insert returns -1 on failure, which becomes
         * false.
         */
        public static boolean putString(SQLiteDatabase db, String name, String value) {
            final ContentValues values = new ContentValues();
            values.put("value", value);
            long _id = getId(db, name);
            if (_id == -1) {
                values.put("name", name);
                return db.insert(PATH, null, values) != -1;
            }
            return db.update(PATH, values, "name=?",
                    new String[] {
                        name
                    }) > 0;
        }

        /**
         * The value is stored as its decimal text, e.g. 60000 becomes "60000", so getLong and
         * getInt can parse it back.
         */
        public static boolean putLong(ContentResolver cr, String name, long value) {
            return putString(cr, name, String.valueOf(value));
        }

        public static boolean putInt(ContentResolver cr, String name, int value) {
            return putString(cr, name, String.valueOf(value));
        }

        /**
         * Stored as "true" or "false", the only forms getBoolean reads as true and false.
         */
        public static boolean putBoolean(ContentResolver cr, String name, boolean value) {
            return putString(cr, name, String.valueOf(value));
        }
    }

    /**
     * Helper for manipulating folders.
     */
    public static final class Folders extends EasEmail.Folders {

        /**
         * Maps folder row ids to server folder_id strings with an IN list built by
         * Utils.appendAsCsv; the result follows cursor order, not the order of rids. If the query
         * yields no rows or no cursor, it falls back to every syncing folder of kind 2 from
         * getSyncFolderIds, which may itself be null. Null or empty rids give null.
         */
        static String[] getFolderIds(ContentResolver cr, long[] rids) {
            String[] ids = null;
            if (rids != null && rids.length > 0) {
                StringBuilder builder = new StringBuilder();
                Utils.appendAsCsv(builder, rids);
                Cursor c = cr.query(CONTENT_URI, new String[] {
                    "folder_id"
                }, BaseColumns._ID
                        + " IN (" + builder.toString() + ")", null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            ids = new String[c.getCount()];
                            int i = 0;
                            do {
                                ids[i++] = c.getString(0);
                            } while (c.moveToNext());
                            return ids;
                        }
                    } finally {
                        c.close();
                    }
                }
                ids = getSyncFolderIds(cr, 2, false);
            }
            return ids;
        }

        /**
         * Reverse lookup from folder_id strings to row ids; unlike getFolderIds it has no fallback
         * and returns null when nothing matched.
         */
        static long[] getFolderRids(ContentResolver cr, String[] ids) {
            long[] rids = null;
            if (ids != null && ids.length > 0) {
                StringBuilder builder = new StringBuilder();
                Utils.appendAsCsv(builder, ids);
                Cursor c = cr.query(CONTENT_URI, new String[] {
                    BaseColumns._ID
                }, "folder_id"
                        + " IN (" + builder.toString() + ")", null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            rids = new long[c.getCount()];
                            int i = 0;
                            do {
                                rids[i++] = c.getLong(0);
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            return rids;
        }

        /**
         * Returns the folder_id of the first folder whose folder_type is 8, or null when none
         * exists; nothing is created.
         */
        static String getCalendarFolderIdAsDefault(ContentResolver cr) {
            String calendarFolderId = null;
            Cursor cursor = cr.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type=8", null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        calendarFolderId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return calendarFolderId;
        }

        /**
         * First folder_id with folder_type 9, or null when there is none.
         */
        static String getContactsFolderId(ContentResolver cr) {
            String contactsFolderId = null;
            Cursor cursor = cr.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type=9",
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        contactsFolderId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return contactsFolderId;
        }

        /**
         * First folder_id with folder_type 2, or null when there is none.
         */
        static String getInboxFolderId(ContentResolver cr) {
            String inboxFolderId = null;
            Cursor cursor = cr.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type=2",
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        inboxFolderId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return inboxFolderId;
        }

        /**
         * First folder_id with folder_type 3; unlike the other type lookups it creates the folder
         * when none exists.
         */
        static String getDraftsFolderId(ContentResolver cr) {
            String draftsFolderId = null;
            Cursor cursor = cr.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type=3",
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        draftsFolderId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (draftsFolderId != null) {
                return draftsFolderId;
            } else {
                /*The draft folder may not exist. We create one here if not existed*/
                try {
                    // The new folder gets a random UUID as folder_id, parent "0" so ROOT_FOLDERS
                    // lists it, auto_sync 0 and folder_kind 2. The UUID is returned whatever
                    // insert returns; only an exception turns the result into null.
                    draftsFolderId = UUID.randomUUID().toString();
                    ContentValues cv = new ContentValues();
                    cv.put("auto_sync", 0);
                    cv.put("folder_id", draftsFolderId);
                    cv.put("parent_id", "0");
                    cv.put("display_name", "Draft");
                    cv.put("folder_type", 3);
                    cv.put("folder_kind", 2);
                    cr.insert(CONTENT_URI, cv);
                } catch (Exception e) {
                    draftsFolderId = null;
                }
                return draftsFolderId;
            }
        }

        /**
         * First folder_id with folder_type 6, created like the drafts folder when missing.
         */
        static String getOutboxFolderId(ContentResolver cr) {
            String outboxFolderId = null;
            Cursor cursor = cr.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type=6",
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        outboxFolderId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (outboxFolderId != null) {
                return outboxFolderId;
            } else {
                /*The outbox folder may not exist. We create one here if not existed*/
                try {
                    // Same creation rules as for drafts, with type 6 and display name "Outbox"; an
                    // exception during the insert makes the result null.
                    outboxFolderId = UUID.randomUUID().toString();
                    ContentValues cv = new ContentValues();
                    cv.put("auto_sync", 0);
                    cv.put("folder_id", outboxFolderId);
                    cv.put("parent_id", "0");
                    cv.put("display_name", "Outbox");
                    cv.put("folder_type", 6);
                    cv.put("folder_kind", 2);
                    cr.insert(CONTENT_URI, cv);
                } catch (Exception e) {
                    outboxFolderId = null;
                }
                return outboxFolderId;
            }
        }

        /**
         * First folder_id with folder_type 4, or null; no folder is created.
         */
        public static String getTrashFolderId(ContentResolver cr) {
            String deletedItemsFolderId = null;
            Cursor cursor = cr.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type=4",
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        deletedItemsFolderId = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return deletedItemsFolderId;
        }

        public static boolean isSyncable(int folderType) {
            return EasConstants.FolderTypes.isSyncableFolder(folderType);
        }

        /**
         * Types 3, 5 and 6 are not movable; every other type, including unknown ones, is.
         */
        public static boolean isMovable(int folderType) {
            switch (folderType) {
                case 3:
                case 5:
                case 6:
                    return false;
                default:
                    return true;
            }
        }

        public static boolean isLocalFolder(int folderType) {
            return folderType == EasConstants.FolderTypes.DEFAULT_DRAFT ||
                    folderType == EasConstants.FolderTypes.DEFAULT_OUTBOX;
        }

        /**
         * Returns 0 when folderId has no row or the query fails, so 0 cannot be told apart from a
         * folder whose stored type is 0.
         */
        static int getFolderType(ContentResolver resolver, String folderId) {
            int ret = 0;
            final Cursor cursor = resolver.query(CONTENT_URI, new String[] {
                    "folder_type"
                }, "folder_id=?",
                    new String[] {
                        folderId
                    }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        ret = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return ret;
        }

        @Deprecated
        static String[] getFolderIdsByType(ContentResolver resolver, int type) {
            String[] folderIds = null;
            Cursor cursor = resolver.query(CONTENT_URI, new String[] {
                "folder_id"
            }, "folder_type="
                    + type, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        folderIds = new String[cursor.getCount()];
                        for (int i = 0; i < cursor.getCount(); ++i) {
                            folderIds[i] = cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return folderIds;
        }

        /**
         * Same lookup returning row ids; null when no folder has the type or the query yields no
         * cursor.
         */
        @Deprecated
        public static long[] getFolderRidsByType(ContentResolver resolver, int type)
                throws IllegalStateException {
            long[] ids = null;
            Cursor cursor = resolver.query(CONTENT_URI, new String[] {
                BaseColumns._ID
            }, "folder_type=" + type,
                    null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        ids = new long[cursor.getCount()];
                        int i = 0;
                        do {
                            ids[i++] = cursor.getLong(0);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return ids;
        }

        /**
         * Collects the auto-synced folders of every enabled folder kind.
         * @param cr
         * @param projection
         * @param resolveStuck if true, folders suspended for over an hour are set back to auto sync
         * @return the requested columns of each folder
         */
        public static ArrayList<ContentValues> fetchSyncFolders(ContentResolver cr,
                String[] projection, boolean resolveStuck) {
            ArrayList<ContentValues> result = new ArrayList<ContentValues>();

            // Only folder kinds whose sync settings row has sync_status 1 contribute;
            // EasUtils.getFoldersUri gives the folders URI for each kind.
            final Cursor c = cr.query(EasSettings.SyncSettings.CONTENT_URI,
                    new String[] {
                            "folder_kind"
                    }, "sync_status=1",
                    null, null);

            if (null != c) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            final int folderKind = c.getInt(0);
                            Uri foldersUri = EasUtils.getFoldersUri(folderKind);

                            if (resolveStuck) {
                                // With resolveStuck, folders of this kind in auto_sync 2 whose
                                // attempt_date is more than 60 minutes old are first written back
                                // to 1, so the read below includes them. Example: at 10:00 a
                                // folder last attempted at 08:30 is reset, one attempted at 09:30
                                // stays at 2.
                                Calendar calendar = Calendar.getInstance();
                                // Don't resolve suspended until they've been locked out awhile...
                                long ts_minutes = System.currentTimeMillis();
                                calendar.setTimeInMillis(ts_minutes);
                                calendar.add(Calendar.MINUTE, -60);
                                long attemptTimeThreshold = calendar.getTimeInMillis();

                                String whereToCheckTimeStamp = "auto_sync=2"
                                        + " AND attempt_date"
                                        + "<" + attemptTimeThreshold
                                        + " AND folder_kind"
                                        + "=" + folderKind;

                                ContentValues parameters = new ContentValues();
                                parameters.put("auto_sync", 1);
                                int numResolved = cr.update(foldersUri, parameters,
                                        whereToCheckTimeStamp, null);
                                if (numResolved > 0) {
                                    EasSettings.Eventlog.i(cr, EmailProvider.TAG,
                                            "Ping SUSPENDED folders resolved to AUTO_SYNC" +
                                                    " - count:" + numResolved);
                                }
                            }
                            // Only folders at auto_sync 1 are returned. Each row becomes a
                            // ContentValues with every projection column read by getString, so
                            // numbers come back as text, and every projection column must exist in
                            // the folders data or getColumnIndex returns -1.
                            Cursor nestedCursor = cr.query(foldersUri, projection,
                                    "auto_sync=1"
                                            + " AND folder_kind"
                                            + "="
                                            + folderKind,
                                    null, null);
                            if (nestedCursor != null) {
                                try {
                                    if (nestedCursor.moveToFirst()) {
                                        do {
                                            ContentValues foldervalue = new ContentValues();
                                            for (String columnName : projection) {
                                                foldervalue.put(columnName,
                                                        nestedCursor
                                                                .getString(nestedCursor
                                                                        .getColumnIndex(columnName)));
                                            }
                                            result.add(foldervalue);
                                        } while (nestedCursor.moveToNext());
                                    }
                                } finally {
                                    nestedCursor.close();
                                }
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
            return result;
        }

        /**
         * Without resolveStuck every folder of the kind whose auto_sync is not 0 counts, including
         * 2. With resolveStuck only 1, or 2 with an attempt more than an hour old, counts, and
         * unlike fetchSyncFolders nothing is written back. The Assert throws when the kind has no
         * folders URI, and no match gives null.
         */
        static String[] getSyncFolderIds(ContentResolver resolver, int folderKind, boolean resolveStuck) {
            String[] ids = null;
            final Uri uri = EasUtils.getFoldersUri(folderKind);
            Assert.assertNotNull(uri);
            Cursor cursor = null;

            if (resolveStuck) {
                Calendar calendar = Calendar.getInstance();
                // Don't resolve suspended until they've been locked out awhile...
                long ts_minutes = System.currentTimeMillis();
                calendar.setTimeInMillis(ts_minutes);
                calendar.add(Calendar.MINUTE, -60);
                long attemptTimeThreshold = calendar.getTimeInMillis();
                cursor = resolver.query(uri,
                        new String[] {
                            "folder_id"
                        },
                        "(auto_sync=1" +
                                " OR (auto_sync=2" +
                                " AND attempt_date<" + attemptTimeThreshold + ")" +
                                ")" + " AND folder_kind=" + folderKind,
                        null, null);
            }
            else {
                cursor = resolver.query(uri, new String[] {
                    "folder_id"
                },
                        "auto_sync<>0 AND folder_kind="
                                + folderKind,
                        null, null);
            }

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        ids = new String[cursor.getCount()];
                        int i = 0;
                        do {
                            ids[i++] = cursor.getString(0);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return ids;
        }

        /**
         * Same selection rules as getSyncFolderIds, returning row ids instead of folder_id
         * strings; null when nothing matches.
         */
        public static long[] getSyncFolderRids(ContentResolver resolver, int folderKind, boolean resolveStuck) {
            long[] ids = null;
            final Uri uri = EasUtils.getFoldersUri(folderKind);
            Assert.assertNotNull(uri);
            Cursor cursor = null;

            if (resolveStuck) {
                Calendar calendar = Calendar.getInstance();
                // Don't resolve suspended until they've been locked out awhile...
                long ts_minutes = System.currentTimeMillis();
                calendar.setTimeInMillis(ts_minutes);
                calendar.add(Calendar.MINUTE, -60);
                long attemptTimeThreshold = calendar.getTimeInMillis();
                cursor = resolver.query(uri,
                        new String[] {
                            BaseColumns._ID
                        },
                        "(auto_sync=1" +
                                " OR (auto_sync=2" +
                                " AND attempt_date<" + attemptTimeThreshold + ")" +
                                ")" + " AND folder_kind=" + folderKind,
                                null, null);
            }
            else {
                cursor = resolver.query(uri, new String[] {
                    BaseColumns._ID
                },
                        "auto_sync<>0 AND folder_kind="
                                + folderKind,
                                null, null);
            }

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        ids = new long[cursor.getCount()];
                        int i = 0;
                        do {
                            ids[i++] = cursor.getLong(0);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return ids;
        }

        /**
         * Returns null for a null folderId, an unknown folder or a NULL parent_id; root folders
         * return "0".
         */
        static String getParentFolderId(ContentResolver cr, String folderId) {
            String parentId = null;
            if (folderId != null) {
                final Cursor cursor = cr.query(CONTENT_URI,
                        new String[] {
                            "parent_id"
                        },
                        "folder_id=?",
                        new String[] {
                            folderId
                        }, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            parentId = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return parentId;
        }

        /**
         * Lists only direct children, whose parent_id equals the given folder_id; grandchildren
         * are not followed, and no children give null.
         */
        static String[] getChildFolderIds(ContentResolver cr, String folderId) {
            String[] childFolderIds = null;
            if (folderId != null) {
                final Cursor cursor = cr.query(CONTENT_URI, new String[] {
                    "folder_id"
                },
                        "parent_id=?",
                        new String[] {
                            folderId
                        }, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            Vector<String> ids = new Vector<String>();
                            for (int i = 0; i < cursor.getCount(); ++i) {
                                ids.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                            childFolderIds = new String[ids.size()];
                            ids.copyInto(childFolderIds);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return childFolderIds;
        }

        /**
         * Delegates to the default account's MailboxManager; when the account or mailbox is not
         * ready it returns 0, so 0 also means the count was unavailable.
         */
        public static int getUnreadMessagesCount(Context context, long[] folderRids) {
            try {
                final Account account = Account.getDefault(context);
                final Mailbox mailbox = account.getMailbox();
                final MailboxManager manager = mailbox.getManager();
                return manager.getTotalUnreadCount(folderRids);
            } catch (Account.AccountNotReadyException e) {
                return 0;
            } catch (Mailbox.MailboxNotReadyException e) {
                return 0;
            }
        }

        /**
         * Returns the auto_sync value of the first folder with that folder_id, or 0 when there is
         * no such folder.
         */
        static int getSyncMode(ContentResolver resolver, String folderId) {
            int syncMode = 0;
            Cursor c = resolver.query(CONTENT_URI, new String[] {
                "auto_sync"
            }, "folder_id=?",
                    new String[] {
                        folderId
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        syncMode = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
            return syncMode;
        }

        /**
         * False for a null folderId or when no row matched; a row that already held the value
         * still counts as matched, so that case gives true.
         */
        static boolean setSyncMode(ContentResolver resolver, String folderId, int syncMode) {
            boolean result = true;
            if (folderId != null) {
                final ContentValues cv = new ContentValues();
                cv.put("auto_sync", syncMode);
                if (resolver.update(CONTENT_URI, cv, "folder_id=?",
                        new String[] {
                            folderId
                        }) <= 0) {
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Updates by row id through FOLDERS_ID; only auto_sync changes, so the sync_key reset
         * logic of that case does not run.
         */
        public static boolean setSyncMode(ContentResolver resolver, long rid, int syncMode) {
            ContentValues cv = new ContentValues();
            cv.put("auto_sync", syncMode);
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rid);
            return resolver.update(uri, cv, null, null) > 0;
        }
    }

    /**
     * The message info table
     */
    public static final class Messages extends EasEmail.Messages {

        /**
         * Default Body truncated .
         */
        public static final int DEFAULT_BODY_TRUNCATED = 1;

        /**
         * Default Body Type .
         */
        public static final int DEFAULT_BODY_TYPE = 1;

        /**
         * Default Message Type .
         */
        public static final int DEFAULT_MESSAGE_TYPE = 0; // IPM.Note

        /**
         * Default ReportType .
         */
        public static final int DEFAULT_REPORT_TYPE = 0;

        /**
         * Default Message class.
         */
        public static final String DEFAULT_MESSAGE_CLASS = "IPM.Note";

        /**
         * Used by saveToDraft when the intent has no Importance extra.
         */
        public static final int DEFAULT_IMPORTANCE = 1;

        /**
         * Substring tests run in a fixed order so longer classes win.
         * IPM.Note.SMIME.MultipartSigned also contains IPM.Note.SMIME and IPM.Note, so it is
         * tested first and gives 3. IPM.Post.Rss is tested before IPM.Post and gives 15. Because
         * contains is used, REPORT.IPM.Note.NDR gives 0 like a plain note, and an unmatched class
         * also gives 0. A null class throws NullPointerException.
         */
        public static int getMessageType(String messageClass) {
            int messageType = 0; // Note
            if (messageClass.contains("IPM.Note.Rules.OofTemplate.Microsoft")) {
                messageType = 1;
            } else if (messageClass.contains("IPM.Note.SMIME.NDR")) {
                messageType = 16;
            } else if (messageClass.contains("IPM.Note.SMIME.MultipartSigned")) {
                messageType = 3;
            } else if (messageClass.contains("IPM.Note.SMIME")) {
                messageType = 2;
            } else if (messageClass.contains("IPM.Note")) {
                messageType = 0;
            } else if (messageClass.contains("IPM.Notification.Meeting")) {
                messageType = 4;
            } else if (messageClass.contains("IPM.Octel.Voice")) {
                messageType = 5;
            } else if (messageClass.contains("IPM.Schedule.Meeting.Request")) {
                messageType = 6;
            } else if (messageClass.contains("IPM.Schedule.Meeting.Canceled")) {
                messageType = 7;
            } else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Pos")) {
                messageType = 8;
            } else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Tent")) {
                messageType = 9;
            } else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Neg")) {
                messageType = 10;
            } else if (messageClass.contains("IPM.Post.Rss")) {
                messageType = 15;
            } else if (messageClass.contains("IPM.Post")) {
                messageType = 11;
            } else if (messageClass.contains("IPM.InfoPathForm")) {
                messageType = 12;
            } else if (messageClass.contains("IPM.VoiceNotes")) {
                messageType = 13;
            } else if (messageClass.contains("IPM.Sharing")) {
                messageType = 14;
            }
            return messageType;
        }

        /**
         * Suffix tests include the leading dot, so ".NDR" is never caught by ".DR" and ".IPNNRN"
         * never by ".IPNRN": REPORT.IPM.Note.NDR gives 2, REPORT.IPM.Note.IPNRN gives 3, and
         * anything else gives 0.
         */
        public static int getReportType(String messageClass) {
            int reportType = 0; // no
            if (messageClass.endsWith(".DR")) {
                reportType = 1;
            } else if (messageClass.endsWith(".NDR")) {
                reportType = 2;
            } else if (messageClass.endsWith(".IPNRN")) {
                reportType = 3;
            } else if (messageClass.endsWith(".IPNNRN")) {
                reportType = 4;
            }
            return reportType;
        }

        /**
         * Derives a status number from the message row, then, for some values, replaces it using
         * the pending command for that message. The number is only computed here; 0 means no rule
         * applied, and a missing row or cursor also gives 0.
         */
        public static int getFetchStatus(Context context, long rid) {
            int fetchStatus = 0;
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(CONTENT_URI, new String[] {
                    "body_truncated", "body_type",
                    "native_body_type", "mime_size", "smime_flags",
                    "message_type"
                },
                    BaseColumns._ID + "=" + rid,
                    null, null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int smimeFlags = c.getInt(4);
                        int msgType = c.getInt(5);
                        // This is to check whether SMIME msg can be decrypted by device.
                        if (Utils.isAbleToFetchSMIME(msgType, smimeFlags)) {
                            // Checked first, so a message that Utils.isAbleToFetchSMIME accepts
                            // gets 9 even when its body is also truncated.
                            fetchStatus = 9;
                        } else if (c.getInt(0) == 1) {
                            fetchStatus = 1;
                        } else if (c.getInt(0) == -1) {
                            fetchStatus = -1;
                        } else {
                            // A full body still gives 1 when body_type is 1 and native_body_type
                            // is 2; otherwise any inline attachment of this message without a
                            // local path gives 2.
                            if (c.getInt(1) == 1 &&
                                    c.getInt(2) == 2) {
                                fetchStatus = 1;
                            } else {
                                // whether content got one or more inline
                                // attachments which have to be fetched
                                String selection = AttachmentsColumns.MESSAGE_ID
                                        + "="
                                        + rid
                                        + " AND "
                                        + AttachmentsColumns.IS_INLINE
                                        + "=1"
                                        + " AND "
                                        + AttachmentsColumns.DATA
                                        + " IS NULL";
                                Cursor c2 = resolver.query(Attachments.CONTENT_URI, new String[] {
                                    BaseColumns._ID
                                },
                                        selection, null, null);
                                if (c2 != null) {
                                    try {
                                        if (c2.getCount() > 0) {
                                            fetchStatus = 2;
                                        }
                                    } finally {
                                        c2.close();
                                    }
                                }
                            }
                            // A mime_size of 0 with nothing else found gives 8. Example:
                            // body_truncated 0, body_type 2, no pending inline parts, mime_size 0
                            // result in 8.
                            if (c.getInt(3) == 0 && fetchStatus == 0) {
                                fetchStatus = 8;
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }

            // For 1, 2, 8 and 9 the first queued command of kind 2 for this row with one of the
            // listed command values overrides the number: sync_mark 1 gives 4, else try_count 0
            // gives 3, else 5. Example: status 1 with a queued row at sync_mark 0 and try_count 2
            // ends as 5.
            if (fetchStatus == 1
                    || fetchStatus == 2
                    || fetchStatus == 8
                    || fetchStatus == 9) {
                // When EasUtils returns no commands URI for kind 2 the number computed above is
                // returned unchanged.
                Uri uri = EasUtils.getCommandsUri(2);
                if (uri != null) {
                    c = context.getContentResolver()
                            .query(
                                    uri,
                                    new String[] {
                                            "sync_mark", "try_count"
                                    },
                                    "command IN (100, 701, 800,900) AND folder_kind=2 AND item_rowid="
                                            + rid, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                if (c.getInt(0) == 1) {
                                    fetchStatus = 4;
                                } else if (c.getInt(1) == 0) {
                                    fetchStatus = 3;
                                } else {
                                    fetchStatus = 5;
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
            }
            return fetchStatus;
        }

        /**
         * Every column is read with getString, so the ContentValues hold text even for numeric
         * columns; returns null when the row is missing or the query yields no cursor.
         */
        public static ContentValues fetchInfo(ContentResolver resolver, String[] projection,
                long rid) {
            ContentValues values = null;
            Cursor c = resolver.query(CONTENT_URI, projection,
                    "_id=" + rid, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        values = new ContentValues();
                        for (String p : projection) {
                            values.put(p, c.getString(c.getColumnIndex(p)));
                        }
                    }
                } finally {
                    c.close();
                }
            }
            return values;
        }

        /**
         * Looks up the row id of the original message of a locally composed message.
         * @param context
         * @param messageId
         * @return the original message row id, or -1 if there is none.
         */
        public static long getOriginalItemRid(Context context, long messageId) {
            if (messageId > 0) {
                // Requires a ready default account and mailbox: getMailboxDb returns null
                // otherwise, and the query is made on that handle.
                SQLiteDatabase db = EmailProvider.getMailboxDb(context);
                Cursor c = db.query("local_messages_meta", new String[] {
                    LocalMessagesMetaColumns.ORIGINAL_MESSAGE_ID
                },
                        LocalMessagesMetaColumns.MESSAGE_ID + "=" + messageId, null, null, null,
                        null);
                try {
                    if (c != null && c.moveToFirst()) {
                        // saveLocalMail writes original_message_id only when above 0, and getLong
                        // reads a NULL column as 0, so a message without an original yields 0
                        // here, not -1.
                        return c.getLong(0);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return -1L;
        }

        /**
         * Returns the stored inline meta data and mime type, or null when the message has no meta
         * row; needs a ready mailbox database like the other meta readers.
         */
        public static ContentValues getRelateMeetingRequestData(Context context, long messageId) {
            SQLiteDatabase db = EmailProvider.getMailboxDb(context);
            Cursor c = db.query("local_messages_meta", new String[] {
            LocalMessagesMetaColumns.INLINE_META_DATA,
            LocalMessagesMetaColumns.MIME_TYPE },
                    LocalMessagesMetaColumns.MESSAGE_ID + "=" + messageId, null, null, null, null);

            ContentValues values = null;
            try {
                if (c != null && c.moveToFirst()) {
                    values = new ContentValues();
                    values.put(LocalMessagesMetaColumns.INLINE_META_DATA, c.getString(0));
                    values.put(LocalMessagesMetaColumns.MIME_TYPE, c.getString(1));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return values;
        }

        /**
         * Returns 0 when the message has no meta row, the same value saveToDraft stores for a
         * plain new message.
         */
        public static int getSendingType(Context context, long messageId) {
            SQLiteDatabase db = EmailProvider.getMailboxDb(context);
            Cursor c = db.query("local_messages_meta", new String[] {
                LocalMessagesMetaColumns.SENDING_TYPE
            },
                    LocalMessagesMetaColumns.MESSAGE_ID + "=" + messageId, null, null, null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * Returns display name, mime type, size and local path for each attachment of the message,
         * read from the raw table in cursor order; null when it has none.
         */
        static ContentValues[] getAttachments(Context context, long messageId) {
            SQLiteDatabase db = EmailProvider.getMailboxDb(context);

            ContentValues[] results = null;
            Cursor c = db.query("attachments", new String[] {
                    AttachmentsColumns.DISPLAY_NAME, AttachmentsColumns.MIME_TYPE,
                    AttachmentsColumns.SIZE, AttachmentsColumns.DATA
                }, AttachmentsColumns.MESSAGE_ID + "=" + messageId,
                    null, null, null, null);
            if (c != null) {
                try {
                    final int count = c.getCount();
                    if (count > 0 && c.moveToFirst()) {
                        results = new ContentValues[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = new ContentValues();
                            results[i].put(AttachmentsColumns.DISPLAY_NAME, c.getString(0));
                            results[i].put(AttachmentsColumns.MIME_TYPE, c.getString(1));
                            results[i].put(AttachmentsColumns.SIZE, c.getLong(2));
                            results[i].put(AttachmentsColumns.DATA, c.getString(3));
                            c.moveToNext();
                        }
                    }
                } finally {
                    c.close();
                }
            }

            return results;
        }

        /**
         * Only a stored 1 means a read report is wanted; a missing row or any other value gives
         * false.
         */
        public static boolean isReadReportRequired(Context context, long messageId) {
            SQLiteDatabase db = EmailProvider.getMailboxDb(context);

            Cursor c = db.query("local_messages_meta", new String[] {
                LocalMessagesMetaColumns.READ_REPORT
            },
                    LocalMessagesMetaColumns.MESSAGE_ID + "=" + messageId, null, null, null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0) == 1;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return false;
        }

        /**
         * Returns the stored type, or 0 when the message has no meta row.
         */
        public static int getSMimeType(Context context, long messageId) {
            SQLiteDatabase db = EmailProvider.getMailboxDb(context);
            Cursor c = db.query("local_messages_meta", new String[] {
                LocalMessagesMetaColumns.SMIMEM_TYPE
            },
                    LocalMessagesMetaColumns.MESSAGE_ID + "=" + messageId, null, null, null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * Returns the stored count, or 0 when the message has no meta row.
         */
        public static int getRecipientCertsCount(Context context, long messageId) {
            SQLiteDatabase db = EmailProvider.getMailboxDb(context);

            Cursor c = db.query("local_messages_meta", new String[] {
                LocalMessagesMetaColumns.RECIPIENT_CERTS_COUNT
            },
                    LocalMessagesMetaColumns.MESSAGE_ID + "=" + messageId, null, null, null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * Looks only at the first meeting row of the message; any non-zero response_requested
         * counts as requested, and no row gives false.
         */
        public static boolean isMeetingResponseRequested(Context context, long messageId) {

            Cursor cursor = context.getContentResolver().query(
                    MeetingRequests.CONTENT_URI, new String[] {
                        MeetingRequests.RESPONSE_REQUESTED
                    },
                    MeetingRequests.MESSAGE_ID + "=" + messageId, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int requestedValue = cursor.getInt(0);
                        if (requestedValue != 0) {
                            return true;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Bodies are stored in encrypted form: insert and update on the message URIs pass values
         * through DataEncryption.transEncryptBodyData, and this reads the raw column through the
         * provider and decrypts it. A plain provider query of the body column returns the stored
         * form.
         */
        static String getBody(ContentResolver cr, long messageRid) {
            String body = null;
            Cursor c = cr.query(CONTENT_URI, new String[] {
                "body"
            }, "_id=" + messageRid, null,
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        body = c.getString(0);
                        body = DataEncryption.transDecryptBodyData(body);

                    }
                } finally {
                    c.close();
                }
            }
            return body;
        }

        /**
         * Goes through MESSAGES_ID, whose update encrypts the body before writing, so the caller
         * passes plain text.
         */
        static boolean setBody(ContentResolver cr, long messageRid, String body) {
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, messageRid);
            ContentValues cv = new ContentValues();
            cv.put("body", body);
            return cr.update(uri, cv, null, null) > 0;
        }

        /**
         * Collects the compose fields from intent extras and chooses a sending type: an explicit
         * SendingType extra wins, then the forward action gives 1 and the reply action gives 2,
         * both keeping OriginalItemRid. Any other action gives 0 and drops the original id to -1.
         * A null action without a SendingType extra throws NullPointerException at the equals
         * call.
         */
        public static long saveToDraft(Context context, Intent callerIntent, long draftRid) {
            String action = callerIntent.getAction();
            String to = callerIntent.getStringExtra("To");
            String cc = callerIntent.getStringExtra("Cc");
            String bcc = callerIntent.getStringExtra("Bcc");
            String subject = callerIntent.getStringExtra("Subject");
            String body = callerIntent.getStringExtra("Body");
            String inlineMetaData = callerIntent
                    .getStringExtra("InlineMetaData");
            String mimeType = callerIntent
                    .getStringExtra("MimeType");
            int sendingType = callerIntent
                    .getIntExtra("SendingType", -1);
            int smimeType = callerIntent
                    .getIntExtra("SMimeType", 0);
            int recipientCertsCount = callerIntent
                    .getIntExtra("RecipientCertsCount", 0);

            long inlineItemRid = draftRid;

            Parcelable[] parcelledAttachments = callerIntent.getParcelableArrayExtra("Attachments");
            ContentValues[] attachments = null;
            if (parcelledAttachments != null) {
                attachments = new ContentValues[parcelledAttachments.length];
                // System.arraycopy checks each element's type, so a Parcelable in the array that
                // is not a ContentValues throws ArrayStoreException.
                System.arraycopy(parcelledAttachments, 0, attachments, 0, parcelledAttachments.length);
            }
            boolean readReportRequired = callerIntent.getBooleanExtra(
                    "ReadReportRequired", false);
            int importance = callerIntent.getIntExtra("Importance",
                    DEFAULT_IMPORTANCE);

            long originalItemId = callerIntent.getLongExtra("OriginalItemRid", -1);
            // The current time becomes date_received, so every save, including an update of an
            // existing draft, moves the message to now.
            long date = new Date().getTime();

            if (sendingType != -1) {
                return saveLocalMail(context, null, inlineItemRid, sendingType,
                        originalItemId, to, cc, bcc,
                        subject, body, attachments, readReportRequired,
                        importance,
                        date, inlineMetaData, mimeType, smimeType, recipientCertsCount);
            } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SAVE_FORWARD_MAIL")) {
                return saveLocalMail(context, null, inlineItemRid,
                        1, originalItemId, to,
                        cc, bcc, subject,
                        body,
                        attachments, readReportRequired, importance, date,
                        inlineMetaData, mimeType, smimeType, recipientCertsCount);
            } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SAVE_REPLY_MAIL")) {
                return saveLocalMail(context, null, inlineItemRid,
                        2, originalItemId, to, cc,
                        bcc,
                        subject, body, attachments, readReportRequired,
                        importance, date,
                        inlineMetaData, mimeType, smimeType, recipientCertsCount);
            }
            return saveLocalMail(context, null, inlineItemRid,
                    0, -1, to, cc, bcc, subject, body,
                    attachments, readReportRequired, importance, date, inlineMetaData, mimeType,
                    smimeType, recipientCertsCount);
        }

        /**
         * Returns -1 when no default account or mailbox is ready; otherwise the row id of the
         * updated message, or the id MailboxManager gives the new one.
         */
        static long saveLocalMail(Context context, String folderId, long itemRid, int sendingType,
                long originalItemRid, String to,
                String cc, String bcc, String subject, String body,
                ContentValues[] attachments, boolean readReportRequired, int importance, long date,
                String inlineMetaData, String mimeType, int smimeType, int recipientCertsCount) {
            // We need account related parameters at this point.
            final Account account;
            try {
                account = Account.getDefault(context);
            } catch (Account.AccountNotReadyException e) {
                return -1;
            }
            MailboxManager mailboxManager;
            try {
                mailboxManager = account.getMailbox().getManager();
            } catch (Mailbox.MailboxNotReadyException e) {
                return -1;
            }
            // Fetch the from of the message.
            final String from = account.getString("email_address");

            // A new message, with itemRid 0 or below, always goes to the drafts folder, which is
            // created if missing, and the folderId argument is ignored; for an existing message
            // folderId is written only when non-null.
            if (itemRid <= 0) {
                folderId = Folders.getDraftsFolderId(context.getContentResolver());
            }
            final ContentValues values = new ContentValues();
            if (folderId != null) {
                values.put("folder_id", folderId);
            }
            // The sender is the account's email_address, so from_message and reply_to hold the
            // same address; the display columns keep only the personal part from EasAddressHelper.
            values.put("from_message", from);
            values.put("display_from",
                    EasAddressHelper.extractPersonalPart(from));
            values.put("to_message", to);
            values.put("display_to",
                    EasAddressHelper.extractPersonalPart(to));
            values.put("cc", cc);
            values.put("bcc", bcc);
            values.put("reply_to", from);
            values.put("subject", subject);

            // The whole body is stored locally, so body_truncated is 0, which getFetchStatus reads
            // as not truncated; the message is also marked unread.
            values.put("body", body);
            values.put("body_truncated", 0);

            values.put("message_class", DEFAULT_MESSAGE_CLASS);
            values.put("read", 0);
            values.put("importance", importance);
            if (date > 0) {
                values.put("date_received", date);
            }

            // Meta values for local_messages_meta: the original id only when above 0, inline meta
            // data and mime type only when non-empty, while the sending type, read-report flag,
            // S/MIME type and certificate count are always written.
            final ContentValues localMeta = new ContentValues();

            localMeta.put(LocalMessagesMetaColumns.SENDING_TYPE, sendingType);
            if (originalItemRid > 0) {
                localMeta.put(LocalMessagesMetaColumns.ORIGINAL_MESSAGE_ID, originalItemRid);
            }

            localMeta.put(LocalMessagesMetaColumns.READ_REPORT,
                    (readReportRequired) ? 1 : 0);

            if (!TextUtils.isEmpty(inlineMetaData)) {
                localMeta.put(LocalMessagesMetaColumns.INLINE_META_DATA, inlineMetaData);
            }
            if (!TextUtils.isEmpty(mimeType)) {
                localMeta.put(LocalMessagesMetaColumns.MIME_TYPE, mimeType);
            }
            localMeta.put(LocalMessagesMetaColumns.SMIMEM_TYPE, smimeType);
            localMeta.put(LocalMessagesMetaColumns.RECIPIENT_CERTS_COUNT, recipientCertsCount);

            // A positive itemRid updates the existing local message and its meta and attachments;
            // otherwise a new one is inserted and its id replaces itemRid.
            if (itemRid > 0) {
                mailboxManager.updateLocalMessage(itemRid, values, localMeta, attachments);
            } else {
                itemRid = mailboxManager.insertLocalMessage(values, localMeta, attachments);
            }
            Utils.sendItemChangesOccurredOnDraftOrOutbox(context);
            return itemRid;
        }
    }

    /**
     * Column names of the one-row cursor that query builds for the "mail" path; the values are
     * computed on each query from the mailbox database, not stored in a table.
     */
    public static final class BizCenterEmail {

        /**
         * The id of the mail.
         */
        public static final String LAST_EMAIL_ID = "last_email_id";

        /**
         * The subject of the mail.
         */
        public static final String LAST_EMAIL_SUBJECT = "last_email_subject";

        /**
         * The sender of the mail.
         */
        public static final String LAST_EMAIL_SENDER = "last_email_sender";

        /**
         * The timestamp of the mail.
         */
        public static final String LAST_EMAIL_TIMESTAMP = "last_email_timestamp";

        /**
         * The count of unread.
         */
        public static final String UNREAD_EMAIL_COUNT = "unread_email_count";

        static final String PATH = "mail";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

    }

    /**
     * Column names of the one-row cursor that query builds for sync status from
     * SyncEngineService's next sync time, last sync time and sync state.
     */
    public static final class BizCenterSyncStatus {

        /**
         * The mail sync status
         */
        public static final String SYNC_STATUS = "sync_status";

        public static final String NEXT_SYNC = "next_sync";

        public static final String LAST_SYNC_TIME = "last_sync_time";

        public static final int SYNC_NONE = 0;

        public static final int SYNC_ING = 1;

        public static final int SYNC_FAIL = -1;

        /**
         * Matched exactly as spelled, so clients reach this data only through CONTENT_URI.
         */
        static final String PATH = "sycnstatus";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

    }

    /**
     * ACCOUNT_STATUS becomes 1 when a default account exists, else 0; ACCOUNT_NAME then holds that
     * account's email address or a localized registration prompt.
     */
    public static final class BizCenterAccount {

        /**
         * The name of the account
         */
        public static final String ACCOUNT_NAME = "account_name";

        /**
         * Whether an account is set up.
         */
        public static final String ACCOUNT_STATUS = "account_status";

        /**
         * Same text as the ACCOUNT_STATUS column name; accounts/account_status is a different URI,
         * mapped to ACCOUNTS_STATUS.
         */
        static final String PATH = "account_status";

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;

    }

    /**
     * Helper for manipulating EAS accounts.
     * @see Account
     */
    public static class Accounts extends EasSettings.Accounts {

        /**
         * Inserts one account row with account_uuid fixed to "mailbox", so every account created
         * here shares that uuid. On success it also sets up the contacts display group, stores a
         * non-empty device type and starts plugin registration; it returns whether the insert
         * produced a URI.
         */
        public static boolean createAccount(Context context, String emailAddress, String userId,
                String password, String hostName, String domainName, boolean useSsl,
                boolean useSdCardForCache, String easVersion, String easServerVersion,
                boolean automaticActivation, boolean useClientCert, String deviceType) {
            final ContentValues values = new ContentValues();
            final ContentResolver resolver = context.getContentResolver();
            values.put("account_uuid", "mailbox");
            values.put("email_address", emailAddress);
            values.put("user_id", userId);
            values.put("password", password);
            values.put("host", hostName);
            if (!TextUtils.isEmpty(domainName)) {
                values.put("domain", domainName);
            } else {
                String[] userAndDomain = userId.split("\\\\|/", 2);
                if (userAndDomain.length > 1) {
                    values.put("domain", userAndDomain[0]);
                    values.put("user_id", userAndDomain[1]);
                }
            }
            values.put("use_ssl", useSsl);
            values.put("use_sdcard", useSdCardForCache);
            values.put("protocol_version", easVersion);
            values.put("use_client_cert", useClientCert);
            if (easServerVersion != null) {
                values.put("server_as_version", easServerVersion);
            }
            values.put("activated", automaticActivation);
            // New accounts start with an email age filter of 0, body truncation -1, an HTML body
            // truncation of 512000 and the new-mail LED setting at 0.
            values.put("max_email_age_filter", 0);
            values.put("max_email_body_truncation_size", -1);
            values.put("max_email_html_body_truncation_size", 512000);
            values.put("led_new_mail", 0);
            // The insert goes through the ACCOUNTS case, which encodes the password with
            // Password.encode before storing it.
            final Uri uri = resolver.insert(CONTENT_URI, values);
            boolean result = (uri != null);
            if (result) {
                contactSettingForDisplayGroup(context, emailAddress);
                if (!TextUtils.isEmpty(deviceType)) {
                    Account.setDeviceTypePreference(context, deviceType);
                }
                EventStreamService.startRegistPlugin(context);
            }
            return result;
        }

        /**
         * Updates the row whose account_uuid matches; email_address and user_id are not touched.
         * An empty domain clears the column instead of deriving it from the user id as
         * createAccount does, and policy_key is always set to NULL.
         */
        static boolean modifyAccount(Context context, String emailAddress,
                String userId, String password,
                String hostName, String domainName, boolean useSsl, boolean useSdCardForCache,
                String easVersion, String easServerVersion, String accountUuid,
                boolean useClientCert, String deviceType) {
            final ContentValues values = new ContentValues();
            final ContentResolver resolver = context.getContentResolver();
            values.put("password", password);
            values.put("host", hostName);
            if (!TextUtils.isEmpty(domainName)) {
                values.put("domain", domainName);
            } else {
                values.putNull("domain");
            }
            values.put("use_ssl", useSsl);
            values.put("use_sdcard", useSdCardForCache);
            values.put("protocol_version", easVersion);
            values.put("use_client_cert", useClientCert);
            if (easServerVersion != null) {
                values.put("server_as_version", easServerVersion);
            }
            values.putNull("policy_key");
            if (resolver.update(CONTENT_URI, values,
                    "account_uuid=?", new String[] {
                        accountUuid
                    }) > 0) {
                if (!TextUtils.isEmpty(deviceType)) {
                    Account.setDeviceTypePreference(context, deviceType);
                }
                return true;
            }
            return false;
        }

        /**
         * Deletes the default account's sync data first; if no default account exists nothing is
         * removed and false is returned. It then deletes the account row, or every account row
         * when accountUuid is null, and clears system accounts, password history, device policy,
         * filter data, UNC manager state, the listed notifications and the key manager, then
         * broadcasts ACCOUNT_REMOVED with the uuid. An exception anywhere in that stretch skips
         * the remaining steps and gives false.
         */
        static boolean removeAccount(Context context, String accountUuid) {
            boolean result = true;
            EasSettings.Eventlog.i(context, EmailProvider.TAG, "removeAccount...");
            EventStreamService.clearEventStreamByRemoveAccount(context);
            try {
                Account.getDefault(context).deleteAllSyncData(false);
            } catch (Account.AccountNotReadyException e) {
                return false;
            }
            try {
                final ContentResolver resolver = context.getContentResolver();

                if (accountUuid != null) {
                    resolver.delete(CONTENT_URI, "account_uuid=?",
                            new String[] {
                                    accountUuid
                            });
                } else {
                    resolver.delete(CONTENT_URI, null, null);
                }
                removeAccountOnSystem(context);

                EasSettings.PasswordHistory.removePasswordHistory(context);
                PolicyPreferences policyPref = PolicyPreferences.getDefault(context);
                policyPref.clearDevicePolicy();
                FilterSelectDialog.clearFilterData(context);
                EasSettings.UNCManager.removeUNCManager(context);
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(EasConstants.NotificationIds.NEW_MAIL);
                notificationManager.cancel(EasConstants.NotificationIds.ENGINE_ALERT);
                notificationManager.cancel(EasConstants.NotificationIds.CALENDAR_ALERT);
                notificationManager.cancel(EasConstants.NotificationIds.TASKS_ALERT);
                notificationManager.cancel(EasConstants.NotificationIds.PROVISION_LOCK);
                notificationManager.cancel(EasConstants.NotificationIds.PASSWORD_ENGINE_ALERT);
                Intent intentAccountRemoved = new Intent(
                        "com.rentebex.sonyericsson.mail.intent.action.ACCOUNT_REMOVED")
                        .putExtra("AccountUuid", accountUuid);
                context.sendBroadcast(intentAccountRemoved);
                EventStreamService.startRegistPlugin(context);
                Account.nullifyInstance();
                TrustKeyManagerFactory manager = TrustKeyManagerFactory.getInstance();
                manager.clearKeyManager();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        /**
         * Removes every system account of this app's account type without waiting for the results;
         * errors, including a missing service, are ignored.
         */
        private static void removeAccountOnSystem(Context context) {
            final AccountManager manager = AccountManager.get(context);
            if (manager != null) {
                try {
                    for (android.accounts.Account a : manager
                            .getAccountsByType("com.rentebex.sonyericsson.mail")) {
                        AccountManager.get(context).removeAccount(a, null, null);
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Makes ungrouped contacts of this app's account type visible by adding a contacts
         * Settings row, unless a row for the type already exists. The insert is flagged as coming
         * from a sync adapter. A RemoteException is only logged.
         */
        private static void contactSettingForDisplayGroup(Context context, String email) {
            String where = ContactsContract.Settings.ACCOUNT_TYPE + "=\'"
                    + "com.rentebex.sonyericsson.mail" + "\'";
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ContactsContract.Settings.CONTENT_URI,
                    new String[] {
                        ContactsContract.Settings.ACCOUNT_TYPE
                    }, where, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return;
                }
                try {
                    ContentProviderClient cp = resolver
                            .acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                    try {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Settings.ACCOUNT_NAME, email);
                        values.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.rentebex.sonyericsson.mail");
                        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
                        Uri uri = ContactsContract.Settings.CONTENT_URI.buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                                .build();
                        cp.insert(uri, values);
                    } finally {
                        cp.release();
                    }
                } catch (RemoteException e) {
                    Log.d(EmailProvider.TAG, "Cannot make the Group Visible");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static final class SyncProfiles extends EasSettings.SyncProfiles {

        /**
         * Counts sync_times rows with sync_method 2 under the sync_days of the given profile; true
         * when at least one exists. It opens its own EngineDatabase helper instead of using the
         * provider's and closes the database afterwards.
         */
        public static boolean hasPollingItems(Context context, long syncProfileRid) {
            final EngineDatabase base = new EngineDatabase(context);
            final SQLiteDatabase db = base.getReadableDatabase();
            final String SQL = "SELECT COUNT(*)"
                                + " FROM sync_times WHERE"
                                + " sync_method=?" + " AND"
                                + " sync_day_id IN"
                                + " (SELECT _id FROM sync_days WHERE"
                                + " sync_profile_id IN"
                                + " (SELECT _id FROM sync_profiles WHERE"
                                + " _id=?))";

            // The method value and the profile id are bound as arguments in that order, matching
            // the two placeholders in the statement.
            final Cursor cursor = db.rawQuery(SQL,
                                              new String[] {
                                                  String.valueOf(2),
                                                  String.valueOf(syncProfileRid)
                                              });

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0) > 0;
                    }
                } finally {
                    cursor.close();
                    db.close();
                }
            }
            return false;
        }
    }

    /**
     * The URI matcher.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * The commands table.
     */
    private static final int COMMANDS_BASE = 10;
    /**
     * Each code is a case label in the switches below, so every code must differ from all others;
     * they are grouped in blocks per table, e.g. COMMANDS is 10 + 1 = 11 and MESSAGES is 200 + 1 =
     * 201.
     */
    private static final int COMMANDS = COMMANDS_BASE + 1;

    /**
     * The sync master table.
     */
    private static final int SYNC_MASTER = 50;

    /**
     * The folders table.
     */
    private static final int FOLDERS_BASE = 100;
    private static final int FOLDERS = 101;

    /**
     * The root folders.
     */
    private static final int ROOT_FOLDERS = 102;

    /**
     * The child folders.
     */
    private static final int CHILD_FOLDERS = 104;

    /**
     * A specific folder.
     */
    private static final int FOLDERS_ID = 105;

    /**
     * The category info table.
     */
    private static final int CATEGORY_INFO = 106;
    private static final int CATEGORY_INFO_ID = 107;

    /**
     * The favorite folders.
     */
    private static final int FAVORITE_FOLDERS = 108;

    /**
     * The password history table.
     */
    private static final int PASSWORD_HISTORY = 109;

    /**
     * The Unc manager table.
     */
    private static final int UNC_MANAGER = 110;
    private static final int UNC_MANAGER_ID = 111;

    /**
     * All folders.
     */
    private static final int ALL_FOLDERS = 112;

    /**
     * The messages tables.
     */
    private static final int MESSAGES_BASE = 200;
    private static final int MESSAGES = MESSAGES_BASE + 1;
    private static final int MESSAGES_FOR_WIDGET = MESSAGES_BASE + 2;
    private static final int MESSAGES_FOR_WIDGET_FOR_SCROLL = MESSAGES_BASE + 3;
    /**
     * The four message codes are 201 to 204; MESSAGES_ID serves messages/<id> for query, update
     * and delete.
     */
    private static final int MESSAGES_ID = MESSAGES_BASE + 4;

    /**
     * The attachments table.
     */
    private static final int ATTACHMENTS_BASE = 300;
    private static final int ATTACHMENTS = ATTACHMENTS_BASE + 1;
    private static final int ATTACHMENTS_ID = ATTACHMENTS_BASE + 2;
    private static final int ATTACHMENTS_WITH_FILTER = ATTACHMENTS_BASE + 3;
    private static final int ATTACHMENTS_RAW = ATTACHMENTS_BASE + 4;
    private static final int ATTACHMENTS_THUMBNAIL = ATTACHMENTS_BASE + 5;
    /**
     * The attachment codes run from 301 to 306; RAW and THUMBNAIL are the ones openFile serves.
     */
    private static final int ATTACHMENTS_WITH_MESSAGE_ID = ATTACHMENTS_BASE + 6;

    /**
     * The meeting requests table.
     */
    private static final int MEETING_REQUESTS_BASE = 400;
    private static final int MEETING_REQUESTS = MEETING_REQUESTS_BASE + 1;
    /**
     * 400 + 4 gives 404; the codes 402 and 403 are not used.
     */
    private static final int MEETING_REQUESTS_ID = MEETING_REQUESTS_BASE + 4;

    /**
     * The eventlog table.
     */
    private static final int EVENTLOG_BASE = 1400;
    private static final int EVENTLOG = EVENTLOG_BASE + 1;

    /**
     * The search_gal table.
     */
    private static final int SEARCH_GAL_BASE = 900;
    private static final int SEARCH_GAL = SEARCH_GAL_BASE + 1;

    /**
     * The flags table.
     */
    private static final int FLAG_BASE = 920;
    private static final int FLAG = FLAG_BASE + 1;

    /**
     * The notification sound.
     */
    private static final int DEF_RINGTONE = 950;

    /**
     * FILTER_SETTINGS
     */
    private static final int FILTER_SETTINGS_BASE = 960;
    private static final int FILTER_SETTINGS = FILTER_SETTINGS_BASE + 1;

    /**
     * The service's engine settings.
     */
    private static final int ENGINE_SETTINGS_BASE = 1000;
    private static final int ENGINE_SETTINGS = ENGINE_SETTINGS_BASE + 1;
    private static final int ENGINE_SETTINGS_ID = ENGINE_SETTINGS_BASE + 2;

    /**
     * The service's account tables.
     */
    private static final int ACCOUNTS_BASE = 1100;
    private static final int ACCOUNTS = ACCOUNTS_BASE + 1;
    private static final int ACCOUNTS_ID = ACCOUNTS_BASE + 2;
    private static final int ACCOUNTS_TEXT = ACCOUNTS_BASE + 3;
    private static final int ACCOUNTS_STATUS = ACCOUNTS_BASE + 4;
    /**
     * The service's sync tables.
     */
    private static final int SYNC_PROFILE_BASE = 1200;
    private static final int SYNC_PROFILES = SYNC_PROFILE_BASE + 1;
    private static final int SYNC_PROFILES_ID = SYNC_PROFILE_BASE + 2;
    private static final int SYNC_DAYS = SYNC_PROFILE_BASE + 3;
    private static final int SYNC_DAYS_ID = SYNC_PROFILE_BASE + 4;
    private static final int SYNC_TIMES = SYNC_PROFILE_BASE + 5;
    private static final int SYNC_TIMES_ID = SYNC_PROFILE_BASE + 6;
    private static final int SYNC_VIEW = SYNC_PROFILE_BASE + 7;
    private static final int SYNC_VIEW_ID = SYNC_PROFILE_BASE + 8;

    /**
     * The folder kinds table.
     */
    private static final int FOLDER_KINDS_BASE = 1500;
    private static final int FOLDER_KINDS = FOLDER_KINDS_BASE + 1;

    /**
     * The business center's tables.
     */
    private static final int BUSINESS_CENTER_BASE = 970;
    private static final int BIZ_CENTER_SYNC_STATUS = BUSINESS_CENTER_BASE + 1;
    private static final int BIZ_CENTER_EMAIL = BUSINESS_CENTER_BASE + 2;
    /**
     * The business-center codes are 971 to 973, between FILTER_SETTINGS at 961 and the engine
     * settings block at 1001.
     */
    private static final int BIZ_CENTER_ACCOUNTS_STATUS = BUSINESS_CENTER_BASE + 3;

    /**
     * Column order of the one-row sync status cursor when the caller passes a null projection.
     */
    private static final String[] BIZ_CENTER_SYNC_STATUS_PROJECTION = new String[] {
            BizCenterSyncStatus.SYNC_STATUS,
            BizCenterSyncStatus.LAST_SYNC_TIME,
            BizCenterSyncStatus.NEXT_SYNC
    };
    /**
     * Column order of the one-row last-email cursor when the caller passes a null projection.
     */
    private static final String[] BIZ_CENTER_LAST_EMAIL_PROJECTION = new String[] {
            BizCenterEmail.LAST_EMAIL_ID,
            BizCenterEmail.LAST_EMAIL_SUBJECT,
            BizCenterEmail.LAST_EMAIL_SENDER,
            BizCenterEmail.LAST_EMAIL_TIMESTAMP,
            BizCenterEmail.UNREAD_EMAIL_COUNT
    };
    /**
     * Column order of the one-row account status cursor when the caller passes a null projection.
     */
    private static final String[] BIZ_CENTER_ACCOUNT_PROJECTION = new String[] {
            BizCenterAccount.ACCOUNT_NAME,
            BizCenterAccount.ACCOUNT_STATUS
    };

    static {
        /**
         * Define all URI matching pairs
         */
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        /**
         * The service's engine settings.
         */
        sUriMatcher.addURI(AUTHORITY, EngineSettings.PATH, ENGINE_SETTINGS);
        // "#" matches one all-digit segment, so engine_settings/7 maps to ENGINE_SETTINGS_ID and
        // its id is read from segment 1.
        sUriMatcher.addURI(AUTHORITY, EngineSettings.PATH + "/#", ENGINE_SETTINGS_ID);

        /**
         * The service's accounts.
         */
        sUriMatcher.addURI(AUTHORITY, "accounts", ACCOUNTS);
        sUriMatcher.addURI(AUTHORITY, "accounts/#", ACCOUNTS_ID);
        // account_text and account_status are not all digits, so the accounts/# entry never
        // captures them and they reach their own codes.
        sUriMatcher.addURI(AUTHORITY, "accounts/account_text", ACCOUNTS_TEXT);
        sUriMatcher.addURI(AUTHORITY, "accounts/account_status", ACCOUNTS_STATUS);

        /**
         * The service's synchronization settings.
         */
        sUriMatcher.addURI(AUTHORITY, "sync_profiles", SYNC_PROFILES);
        sUriMatcher.addURI(AUTHORITY, "sync_days", SYNC_DAYS);
        sUriMatcher.addURI(AUTHORITY, "sync_times", SYNC_TIMES);
        sUriMatcher.addURI(AUTHORITY, "sync_view", SYNC_VIEW);
        sUriMatcher.addURI(AUTHORITY, "sync_profiles/#", SYNC_PROFILES_ID);
        sUriMatcher.addURI(AUTHORITY, "sync_days/#", SYNC_DAYS_ID);
        sUriMatcher.addURI(AUTHORITY, "sync_times/#", SYNC_TIMES_ID);
        sUriMatcher.addURI(AUTHORITY, "sync_view/#", SYNC_VIEW_ID);

        sUriMatcher.addURI(AUTHORITY, "folder_kinds", FOLDER_KINDS);
        /**
         * The meta data
         */
        sUriMatcher.addURI(AUTHORITY, "category_info", CATEGORY_INFO);
        sUriMatcher.addURI(AUTHORITY, "category_info/#", CATEGORY_INFO_ID);
        sUriMatcher.addURI(AUTHORITY, "password_history", PASSWORD_HISTORY);
        sUriMatcher.addURI(AUTHORITY, "unc_manager", UNC_MANAGER);
        sUriMatcher.addURI(AUTHORITY, "unc_manager/#", UNC_MANAGER_ID);

        /**
         * The sync master table.
         */
        sUriMatcher.addURI(AUTHORITY, SyncMaster.PATH, SYNC_MASTER);

        /**
         * The folders table.
         */
        sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
        // root, favorite and all are literal segments; folders/filter/<id> carries a parent
        // folder's row id in segment 2.
        sUriMatcher.addURI(AUTHORITY, "folders/root", ROOT_FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/filter/#", CHILD_FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/#", FOLDERS_ID);
        sUriMatcher.addURI(AUTHORITY, "folders/favorite", FAVORITE_FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/all", ALL_FOLDERS);
        /**
         * The commands table.
         */
        sUriMatcher.addURI(AUTHORITY, "commands", COMMANDS);

        /**
         * The messages tables.
         */
        sUriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
        sUriMatcher.addURI(AUTHORITY, "messages/widget", MESSAGES_FOR_WIDGET);
        sUriMatcher.addURI(AUTHORITY, "messages/widget", MESSAGES_FOR_WIDGET_FOR_SCROLL);
        // messages/<digits> only, so the widget path is never taken as a message id.
        sUriMatcher.addURI(AUTHORITY, "messages/#", MESSAGES_ID);

        /**
         * The attachments table.
         */
        sUriMatcher.addURI(AUTHORITY, Attachments.PATH + "/filter/#", ATTACHMENTS_WITH_FILTER);
        sUriMatcher.addURI(AUTHORITY, Attachments.PATH, ATTACHMENTS);
        sUriMatcher.addURI(AUTHORITY, Attachments.PATH + "/message/#", ATTACHMENTS_WITH_MESSAGE_ID);
        sUriMatcher.addURI(AUTHORITY, Attachments.PATH + "/#", ATTACHMENTS_ID);
        // Segment 1 is the attachment row id and segment 2 any single segment, the encoded local
        // path, as built by getAttachmentFileUri.
        sUriMatcher.addURI(AUTHORITY, Attachments.PATH + "/#/*/RAW", ATTACHMENTS_RAW);
        // Width and height follow the THUMBNAIL marker as segments 4 and 5; openFile parses both
        // as ints.
        sUriMatcher.addURI(AUTHORITY, Attachments.PATH + "/#/*/THUMBNAIL/#/#",
                ATTACHMENTS_THUMBNAIL);

        /**
         * The meeting requests table.
         */
        sUriMatcher.addURI(AUTHORITY, MeetingRequests.PATH, MEETING_REQUESTS);
        sUriMatcher.addURI(AUTHORITY, MeetingRequests.PATH + "/#", MEETING_REQUESTS_ID);

        /**
         * The eventlog table.
         */
        sUriMatcher.addURI(AUTHORITY, "eventlog", EVENTLOG);

        /**
         * The search Gal table.
         */
        sUriMatcher.addURI(AUTHORITY, SearchGAL.PATH, SEARCH_GAL);

        /**
         * The Flags table.
         */
        sUriMatcher.addURI(AUTHORITY, Flags.PATH, FLAG);

        /**
         * The ringtone uri.
         */
        sUriMatcher.addURI(AUTHORITY, "notification_sound", DEF_RINGTONE);

        /**
         * The mail filter settings table.
         */
        sUriMatcher.addURI(AUTHORITY, FilterSettings.PATH, FILTER_SETTINGS);

        // The three business-center paths are answered from computed values and never touch a
        // table directly.
        sUriMatcher.addURI(AUTHORITY, BizCenterSyncStatus.PATH, BIZ_CENTER_SYNC_STATUS);
        sUriMatcher.addURI(AUTHORITY, BizCenterEmail.PATH, BIZ_CENTER_EMAIL);
        sUriMatcher.addURI(AUTHORITY, BizCenterAccount.PATH, BIZ_CENTER_ACCOUNTS_STATUS);
    }

    /**
     * Helper for the engine database, set once in onCreate; mailbox tables come from getMailboxDb
     * on each call instead, because they depend on the current default account.
     */
    private EngineDatabase mInternalDbHelper;

    /**
     * Starts the sync engine service, then creates the engine database helper; it always returns
     * true.
     */
    @Override
    public boolean onCreate() {
        final Context context = getContext();
        SyncEngineService.start(context);
        mInternalDbHelper = new EngineDatabase(context);
        return true;
    }

    /**
     * Returns a fixed MIME string per code, except ATTACHMENTS_RAW, which looks up the stored mime
     * type and returns null when the database, the row or the value is missing. Codes without a
     * case here, such as search_gal, flags or notification_sound, throw IllegalArgumentException
     * like an unknown URI.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {

            case ENGINE_SETTINGS:
                return EngineSettings.CONTENT_TYPE;
            case ENGINE_SETTINGS_ID:
                return EngineSettings.CONTENT_ITEM_TYPE;

            case SYNC_PROFILES:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_profiles";
            case SYNC_PROFILES_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_profiles";
            case SYNC_DAYS:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_days";
            case SYNC_DAYS_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_days";
            case SYNC_TIMES:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_times";
            case SYNC_TIMES_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_times";
            case SYNC_VIEW:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_view";
            case SYNC_VIEW_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.sync_view";

            case ROOT_FOLDERS:
            case CHILD_FOLDERS:
            case FOLDERS:
            case FAVORITE_FOLDERS:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.folders";
            case FOLDERS_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.folders";

            case SYNC_MASTER:
                return SyncMaster.CONTENT_TYPE;
            case COMMANDS:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.commands";

            case MESSAGES:
            case MESSAGES_FOR_WIDGET:
            case MESSAGES_FOR_WIDGET_FOR_SCROLL:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.messages";
            case MESSAGES_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.messages";

            case ATTACHMENTS:
            case ATTACHMENTS_WITH_MESSAGE_ID:
            case ATTACHMENTS_WITH_FILTER:
                return Attachments.CONTENT_TYPE;
            case ATTACHMENTS_ID:
                return Attachments.CONTENT_ITEM_TYPE;
            case ATTACHMENTS_RAW: {
                String attachmentRidStr = uri.getPathSegments().get(1);
                String mimeType = null;
                SQLiteDatabase db = getMailboxDb(getContext());
                if (db != null) {
                    Cursor c = db.query("attachments",
                            new String[] {
                                Attachments.MIME_TYPE
                            }, BaseColumns._ID + "=" + attachmentRidStr,
                            null, null, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                mimeType = c.getString(0);
                            }
                        } finally {
                            c.close();
                        }

                    }
                }
                return mimeType;
            }
            case ATTACHMENTS_THUMBNAIL:
                // Thumbnails are always served as PNG, because openFile compresses them in that
                // format.
                return "image/png";
            case MEETING_REQUESTS:
                return MeetingRequests.CONTENT_TYPE;
            case MEETING_REQUESTS_ID:
                return MeetingRequests.CONTENT_ITEM_TYPE;

            case EVENTLOG:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.eventlog";

            case FOLDER_KINDS:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.folder_kinds";

            case ACCOUNTS:
            case ACCOUNTS_TEXT:
            case ACCOUNTS_STATUS:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.accounts";
            case ACCOUNTS_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.accounts";

            case CATEGORY_INFO:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.category_info";

            case CATEGORY_INFO_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.category_info";

            case UNC_MANAGER:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.unc_manager";

            case UNC_MANAGER_ID:
                return "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.email.unc_manager";

            case PASSWORD_HISTORY:
                return "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.email.password_history";

            case BIZ_CENTER_SYNC_STATUS:
                return BizCenterSyncStatus.CONTENT_TYPE;
            case BIZ_CENTER_EMAIL:
                return BizCenterEmail.CONTENT_TYPE;
            case BIZ_CENTER_ACCOUNTS_STATUS:
                return BizCenterAccount.CONTENT_TYPE;

        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Looks up the default account on every call and returns its mailbox database, or null when
     * the account or mailbox is not ready; callers treat null as nothing to read or write.
     */
    private static SQLiteDatabase getMailboxDb(Context context) {
        try {
            final Account account = Account.getDefault(context);
            return account.getMailbox().getDb();
        } catch (Account.AccountNotReadyException e) {
            return null;
        } catch (Mailbox.MailboxNotReadyException e) {
            return null;
        }
    }

    /**
     * Extends the widget selection with the unread and category filters chosen in the
     * widget preferences.
     */
    private String getSelectionForWidgetFilter(SharedPreferences pref, Resources res, String selection) {
        // The stored index picks one of two localized strings, and the string, not the index, is
        // then compared with the "unread" text. Example: index 1 appends "read = 0 and folder_type
        // <> 5" to the incoming selection.
        String[] selectionArgList = { res.getString(R.string.all_item), res.getString(R.string.unread) };
        String filterString = selectionArgList[pref.getInt(PREF_WIDGET_MAIL_FILTER_OPTION, DEFAULT_MAIL_FILTER_INDEX)];
        if (filterString.equals(res.getString(R.string.unread))) {
            // unread emails
            selection = selection + " and read = 0 and  folder_type <> 5";
        } else if (TextUtils.isEmpty(selection)) {
            // With the all-items choice a non-empty selection is kept as it is; both calls in
            // query pass a non-empty selection, so this fallback does not fire for them.
            selection = "delete_sync_on_server <> 1 AND flags = 0";
        }
        // A category filter from preferences is ANDed onto whatever selection exists, or becomes
        // the selection when it is empty.
        String categorySelection = UiUtils.getCategoryFilterSelection(pref.getString(PREF_WIDGET_MAIL_CATEGORY_OPTION, null));
        if (!TextUtils.isEmpty(categorySelection)) {
            if (TextUtils.isEmpty(selection)) {
                selection = categorySelection;
            } else {
                selection += " AND " + categorySelection;
            }
        }
        return selection;
    }

    /**
     * Picks the database and table for the code, then runs one SQLiteQueryBuilder query at the
     * end; the three business-center codes return a one-row MatrixCursor instead. Mailbox codes
     * with no ready account leave db null and return null, query exceptions are printed and also
     * give null, and unknown URIs throw.
     */
    @Override
    public Cursor query(
            Uri uri, String[] projection, String selection, final String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = null;
        String groupBy = null;
        String limit = null;
        switch (sUriMatcher.match(uri)) {

            case ENGINE_SETTINGS:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("engine_settings");
                break;

            case ENGINE_SETTINGS_ID:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("engine_settings");
                // appendWhere is ANDed with the caller's selection: engine_settings/3 with
                // selection "name=?" runs WHERE (_id=3) AND (name=?).
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case ACCOUNTS:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("accounts");
                break;

            case ACCOUNTS_ID:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("accounts");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case SYNC_PROFILES:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_profiles");
                break;
            case SYNC_PROFILES_ID:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_profiles");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case SYNC_DAYS:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_days");
                break;
            case SYNC_DAYS_ID:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_days");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case SYNC_TIMES:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_times");
                break;
            case SYNC_TIMES_ID:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_times");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case SYNC_VIEW:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_view");
                break;
            case SYNC_VIEW_ID:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("sync_view");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            case FOLDER_KINDS:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("folder_kinds");
                break;

            case CATEGORY_INFO:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("category_info");
                break;

            case UNC_MANAGER:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("unc_manager");
                break;

            case PASSWORD_HISTORY:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("password_history");
                // The selection string is also used as the LIMIT, and it still goes into the WHERE
                // clause as well: a bare "5" gives WHERE (5), which every row passes, and LIMIT 5.
                limit = selection;
                break;

            case SYNC_MASTER:
                db = getMailboxDb(getContext());
                qb.setTables("sync_master");
                break;

            case FOLDERS:
                db = getMailboxDb(getContext());
                qb.setTables("folders");
                break;
            case ROOT_FOLDERS:
                db = getMailboxDb(getContext());
                qb.setTables("folders");
                // Root folders are those with parent_id '0', the value the local drafts and outbox
                // folders are created with.
                qb.appendWhere("parent_id='0'");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "display_name ASC";
                }
                break;
            case FAVORITE_FOLDERS:
                db = getMailboxDb(getContext());
                qb.setTables("folders");
                qb.appendWhere("star_mark='1'");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "display_name ASC";
                }
                break;
            case CHILD_FOLDERS:
                db = getMailboxDb(getContext());
                qb.setTables("folders");
                // Segment 2 is a folder's row id, turned into its folder_id by the subquery:
                // folders/filter/12 lists the folders whose parent_id equals the folder_id of row
                // 12.
                qb.appendWhere("parent_id IN "
                        + "(SELECT folder_id FROM "
                        + "folders WHERE "
                        + BaseColumns._ID + "="
                        + uri.getPathSegments().get(2) + ")");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "display_name ASC";
                }
                break;

            case FOLDERS_ID:
                db = getMailboxDb(getContext());
                qb.setTables("folders");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case COMMANDS:
                db = getMailboxDb(getContext());
                qb.setTables("commands");
                break;

            case MESSAGES: {
                db = getMailboxDb(getContext());
                qb.setTables("messages_view");

                // Messages marked delete_sync_on_server=1 are hidden unless the ALL_MAIL_IN_DELETE
                // query parameter has a non-empty value.
                String showAllMailInDelete = uri.getQueryParameter("ALL_MAIL_IN_DELETE");
                if (TextUtils.isEmpty(showAllMailInDelete)) {
                    selection = TextUtils.isEmpty(selection) ?
                            "delete_sync_on_server <> 1" :
                            selection + " AND delete_sync_on_server <> 1";
                }
                break;
            }
            case MESSAGES_FOR_WIDGET: {
                db = getMailboxDb(getContext());
                qb.setTables("messages_view");
                // Widget rows always exclude messages marked for server deletion and those with
                // any flags set, before the preference-based filters are added.
                selection = TextUtils.isEmpty(selection) ?
                        "delete_sync_on_server <> 1 AND flags = 0" :
                        selection + " AND delete_sync_on_server <> 1 AND flags = 0";

                Context targetContext = getContext();
                if (targetContext != null) {
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(targetContext);
                    Resources res = targetContext.getResources();
                    selection = getSelectionForWidgetFilter(pref, res, selection);
                }
                // The first widget code returns at most three rows; the scrolling code allows
                // fifty.
                limit = "3";
                break;
            }
            case MESSAGES_FOR_WIDGET_FOR_SCROLL: {
                db = getMailboxDb(getContext());
                qb.setTables("messages_view");
                selection = TextUtils.isEmpty(selection) ?
                        "delete_sync_on_server <> 1 AND flags = 0" :
                        selection + " AND delete_sync_on_server <> 1 AND flags = 0";
                Context context1 = getContext();
                if (context1 != null) {
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(context1);
                    Resources res = context1.getResources();
                    selection = getSelectionForWidgetFilter(pref, res, selection);
                }
                limit = "50";
                break;
            }

            case MESSAGES_ID:
                db = getMailboxDb(getContext());
                // Reads go to messages_view while writes target the messages table, so columns
                // that exist only in the view can be queried but not written.
                qb.setTables("messages_view");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case ATTACHMENTS:
                db = getMailboxDb(getContext());
                qb.setTables("attachments");
                break;

            case ATTACHMENTS_ID:
                db = getMailboxDb(getContext());
                qb.setTables("attachments");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case MEETING_REQUESTS:
                db = getMailboxDb(getContext());
                qb.setTables("meeting_requests");
                break;
            case MEETING_REQUESTS_ID:
                db = getMailboxDb(getContext());
                qb.setTables("meeting_requests");
                qb.appendWhere(MeetingRequests._ID + "=" + uri.getPathSegments().get(1));
                break;

            case ATTACHMENTS_WITH_FILTER:
                db = getMailboxDb(getContext());
                qb.setTables("attachments");
                // Segment 2 is the message row id; every attachment row of that message is
                // returned.
                qb.appendWhere(Attachments.MESSAGE_ID + "=" + uri.getPathSegments().get(2));
                break;

            case ATTACHMENTS_RAW:
                db = getMailboxDb(getContext());
                qb.setTables("attachments");
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case SEARCH_GAL:
                db = getMailboxDb(getContext());
                qb.setTables("search_gal");
                break;

            case EVENTLOG:
                db = mInternalDbHelper.getReadableDatabase();
                qb.setTables("eventlog");
                break;

            case FLAG:
                db = getMailboxDb(getContext());
                qb.setTables("flags");
                break;

            case FILTER_SETTINGS:
                db = getMailboxDb(getContext());
                qb.setTables("messages_filter");
                break;

            case BIZ_CENTER_SYNC_STATUS: {
                Context ctx = getContext();
                // Returns null rather than a cursor when no account exists.
                if (!Account.exists(ctx)) {
                    return null;
                }
                ContentResolver cr = ctx.getContentResolver();
                int interval_in_seconds = SyncEngineService.getNextSyncTime(ctx, cr);
                long lastTime = SyncEngineService.getLastSyncTime(cr);
                int syncStatus = SyncEngineService.getSyncState(ctx, cr);
                ContentValues syncStatusValues = new ContentValues();
                syncStatusValues.put(BizCenterSyncStatus.LAST_SYNC_TIME, lastTime);
                syncStatusValues.put(BizCenterSyncStatus.NEXT_SYNC, interval_in_seconds);
                syncStatusValues.put(BizCenterSyncStatus.SYNC_STATUS, syncStatus);

                if (projection == null) {
                    projection = BIZ_CENTER_SYNC_STATUS_PROJECTION;
                }

                String[] projections = projection;
                // Each cell is looked up by its projection name in the computed values and read as
                // a string; a name with no value gives a null cell, so any projection is accepted.
                Object[] projectionVal = new Object[projections.length];
                for (int i = 0; i < projections.length; i++) {
                    projectionVal[i] = syncStatusValues.getAsString(projections[i]);
                }

                Cursor c = new MatrixCursor(projections);
                ((MatrixCursor) c).addRow(projectionVal);
                if (c != null) {
                    c.setNotificationUri(getContext()
                            .getContentResolver(), uri);
                }
                return c;
            }
            case BIZ_CENTER_EMAIL: {
                Context context2 = getContext();
                if (!Account.exists(context2)) {
                    return null;
                }

                SQLiteDatabase emailDb = getMailboxDb(context2);
                // The folder list is wrapped as folder_rowid in (...); an empty result is passed
                // on unchanged to the unread count and last-email lookups.
                String allBoxSelects = com.rentebex.sonyericsson.mail.ui.mail.model.EmailModel.getAllBoxSelectionStr(context2);
                if (!TextUtils.isEmpty(allBoxSelects)) {
                    allBoxSelects = "folder_rowid in (" + allBoxSelects + ")";
                }
                int unreadCount = Utils.getUnReadCount(emailDb, allBoxSelects);

                ContentValues emailValues = Utils.getLastEmail(emailDb, allBoxSelects);
                // Returns null when Utils.getLastEmail finds no message, so an account with an
                // empty mailbox gives no cursor.
                if (emailValues == null) {
                    return null;
                }
                emailValues.put(BizCenterEmail.UNREAD_EMAIL_COUNT, unreadCount);
                if (projection == null) {
                    projection = BIZ_CENTER_LAST_EMAIL_PROJECTION;
                }
                String[] projections = projection;
                Object[] projectionVal = new Object[projections.length];
                for (int i = 0; i < projections.length; i++) {
                    projectionVal[i] = emailValues.getAsString(projections[i]);
                }

                Cursor c = new MatrixCursor(projections);
                ((MatrixCursor) c).addRow(projectionVal);
                if (c != null) {
                    c.setNotificationUri(getContext()
                            .getContentResolver(), uri);
                }
                return c;
            }
            case BIZ_CENTER_ACCOUNTS_STATUS: {
                // Status stays 0 and the name null only when getContext returns null; with a
                // context and no account the name is the localized registration prompt.
                Integer status = 0;
                String name = null;
                Context context = getContext();
                if (context != null) {
                    try {
                        Account account = Account.getDefault(context);
                        name = account.getString("email_address");
                        status = 1;
                    } catch (Account.AccountNotReadyException e) {
                        name = context.getResources().getString(R.string.regist_account);
                    }
                }
                ContentValues accountValues;
                accountValues = new ContentValues();
                accountValues.put(BizCenterAccount.ACCOUNT_STATUS, status);
                accountValues.put(BizCenterAccount.ACCOUNT_NAME, name);

                if (projection == null) {
                    projection = BIZ_CENTER_ACCOUNT_PROJECTION;
                }

                String[] projections = projection;
                Object[] projectionVal = new Object[projections.length];
                for (int i = 0; i < projections.length; i++) {
                    projectionVal[i] = accountValues.getAsString(projections[i]);
                }

                Cursor c = new MatrixCursor(projections);
                ((MatrixCursor) c).addRow(projectionVal);
                if (c != null) {
                    c.setNotificationUri(getContext()
                            .getContentResolver(), uri);
                }
                return c;
            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A null db, from a mailbox code without a ready account, skips the query and returns
        // null.
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = qb.query(db, projection, selection,
                        selectionArgs, groupBy, null, sortOrder, limit);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext()
                            .getContentResolver(), uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Inserts a row into the table matched by the uri and returns the uri of the new row.
     */
    private Uri insertInternal(Uri uri, ContentValues values) {
        ContentValues initialValues;

        // A null argument becomes an empty ContentValues, so the getAs calls below do not fail;
        // SQLiteDatabase.insert then fails for an empty row without a null column hack and returns
        // -1.
        if (values != null) {
            initialValues = values;
        } else {
            initialValues = new ContentValues();
        }

        SQLiteDatabase db = null;
        long id = -1;
        Uri resultUri = null;

        switch (sUriMatcher.match(uri)) {

            case COMMANDS:
                db = getMailboxDb(getContext());
                // A command value of 400 is not queued: it deletes the folder's messages received
                // before arg1 at once, and the "id" becomes the number of deleted rows on
                // Messages.CONTENT_URI. Example: three rows deleted give .../messages/3, while
                // deleting none gives null.
                if (db != null && Integer.valueOf(400).equals(initialValues.getAsInteger("command"))) {
                    // A clear command removes the messages received before the given date
                    long date_received = initialValues.getAsLong("arg1");
                    String folderId = initialValues.getAsString("folder_id");
                    String where = "date_received < " + date_received + " AND  folder_id=?";
                    String[] selectionArgs = new String[] {
                        folderId
                    };
                    EventStreamService.removeMessages(getContext(), where, selectionArgs);
                    int count = db.delete("messages", where, selectionArgs);
                    resultUri = Messages.CONTENT_URI;
                    id = count;
                    break;
                }
                if (db != null) {
                    id = db.insert("commands", null, initialValues);
                }
                break;

            case SYNC_MASTER:
                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("sync_master", null, initialValues);
                }
                break;
            case FOLDERS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("folders", null, initialValues);
                }
                break;
            case CATEGORY_INFO:
                db = mInternalDbHelper.getWritableDatabase();

                if (db != null) {
                    id = db.insert("category_info", null, initialValues);
                }
                break;
            case PASSWORD_HISTORY:
                db = mInternalDbHelper.getWritableDatabase();
                if (db != null) {
                    id = db.insert("password_history", null, initialValues);
                }
                break;
            case UNC_MANAGER:
                db = mInternalDbHelper.getWritableDatabase();
                if (db != null) {
                    id = db.insert("unc_manager", null, initialValues);
                }
                break;
            case MESSAGES: {
                db = getMailboxDb(getContext());

                // Category info is merged into the values first, then the body is encrypted by
                // DataEncryption before the insert; getBody reverses the encryption.
                EasUtils.updateCategoryInfoInValue(getContext(), initialValues);
                if (db != null) {
                    DataEncryption.transEncryptBodyData(initialValues);
                    id = db.insert("messages", null, initialValues);
                }
                break;
            }
            case ATTACHMENTS: {
                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("attachments", null, initialValues);
                }
                break;
            }
            case ATTACHMENTS_WITH_FILTER:
                db = getMailboxDb(getContext());

                // The message id comes from segment 2 only when the values lack it, so an explicit
                // message_id in the values wins over the path.
                if (db != null && !initialValues.containsKey(
                        Attachments.MESSAGE_ID)) {
                    initialValues.put(Attachments.MESSAGE_ID,
                            Long.valueOf(uri.getPathSegments().get(
                                    2)));
                }
                if (db != null) {
                    id = db.insert("attachments", null, initialValues);
                }
                break;

            case MEETING_REQUESTS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("meeting_requests", null, initialValues);
                }
                break;

            case SEARCH_GAL:

                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("search_gal", null, initialValues);
                }
                break;

            case FLAG:
                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("flags", null, initialValues);
                }
                break;
            case FILTER_SETTINGS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    id = db.insert("messages_filter", null, initialValues);
                }
                break;
            case ENGINE_SETTINGS:
                db = mInternalDbHelper.getWritableDatabase();
                // The engine-database cases use the helper's writable database without a null
                // check.
                id = db.insert("engine_settings", null, initialValues);
                break;

            case SYNC_PROFILES:
                db = mInternalDbHelper.getWritableDatabase();
                id = db.insert("sync_profiles", null, initialValues);
                break;
            case SYNC_DAYS:
                db = mInternalDbHelper.getWritableDatabase();
                id = db.insert("sync_days", null, initialValues);
                break;
            case SYNC_TIMES:
                db = mInternalDbHelper.getWritableDatabase();
                id = db.insert("sync_times", null, initialValues);
                break;

            case ACCOUNTS:
                // Runs checkUpdates on the helper before taking the writable database; the
                // password is stored encoded with Password.encode, the same encoding update
                // applies for ACCOUNTS and ACCOUNTS_ID.
                mInternalDbHelper.checkUpdates();
                db = mInternalDbHelper.getWritableDatabase();
                if (initialValues.containsKey("password")) {
                    initialValues.put("password",
                            Password.encode(initialValues.getAsString("password")));
                }
                id = db.insert("accounts", null, initialValues);
                break;

            case FOLDER_KINDS:
                db = mInternalDbHelper.getWritableDatabase();
                if (db != null) {
                    id = db.insert("folder_kinds", null, initialValues);
                }
                break;
            case EVENTLOG:
                db = mInternalDbHelper.getWritableDatabase();
                if (db != null) {
                    id = db.insert("eventlog", null, initialValues);
                }
                break;

            // An unmatched URI inserts nothing and yields null instead of throwing, unlike query,
            // update and delete.
            default:
                break;
        }
        // Only an id above 0 produces a URI, so failed inserts (-1) and clear commands that
        // deleted nothing give null; the clear command's URI is built on Messages.CONTENT_URI,
        // every other one on the request URI.
        if (id > 0) {
            if (null != resultUri) {
                resultUri = ContentUris.withAppendedId(resultUri, id);
            } else {
                resultUri = ContentUris.withAppendedId(uri, id);
            }
        }

        return resultUri;
    }

    /**
     * Inserting new records of the table at once.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = null;
        int count = 0;
        // The database is fetched only to wrap the batch in a transaction; each row still goes
        // through insertInternal, which takes its own handle. Engine-table codes use the helper's
        // writable database, every other code the mailbox database.
        switch (sUriMatcher.match(uri)) {

            case ENGINE_SETTINGS:
            case ACCOUNTS:
            case SYNC_PROFILES:
            case SYNC_DAYS:
            case SYNC_TIMES:
            case FOLDER_KINDS:
            case UNC_MANAGER:
            case PASSWORD_HISTORY:
            case CATEGORY_INFO:
                db = mInternalDbHelper.getWritableDatabase();
                break;

            default:
                db = getMailboxDb(getContext());
                break;
        }
        if (db != null && values != null) {
            db.beginTransaction();
            try {
                int size = values.length;
                for (int i = 0; i < size; i++) {
                    insertInternal(uri, values[i]);
                }
                // The count is the array length, not the number of rows inserted: a row that
                // insertInternal could not insert still counts.
                count = size;
                db.setTransactionSuccessful();
            } finally {
                // endTransaction commits only when setTransactionSuccessful ran, so an exception
                // from any row rolls back the batch.
                db.endTransaction();
            }
        }

        // A single notification covers the whole batch, because insertInternal does not notify for
        // each row.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Observers are told about the new row's URI, or about the messages URI for a clear
        // command; nothing is notified when the result is null.
        Uri resultUri = insertInternal(uri, initialValues);
        if (resultUri != null) {
            getContext().getContentResolver().notifyChange(resultUri, null);
        } else {
            resultUri = null;
        }
        return resultUri;
    }

    /**
     * Unlike insert, an unmatched URI throws IllegalArgumentException. Engine-database cases use
     * the helper's writable database directly, while mailbox cases return 0 when no account is
     * ready. Observers on the request URI are notified only when at least one row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, final String selection,
            final String[] selectionArgs) {

        SQLiteDatabase db = null;
        int count = 0;

        switch (sUriMatcher.match(uri)) {

            case ENGINE_SETTINGS:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("engine_settings", values, selection,
                        selectionArgs);
                break;

            case ENGINE_SETTINGS_ID:
                db = mInternalDbHelper.getWritableDatabase();
                // The row id from segment 1 is combined with an optional caller selection in
                // parentheses: engine_settings/4 with "name=?" becomes _id=4 AND (name=?).
                count = db.update(
                        "engine_settings",
                        values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case ACCOUNTS_ID:
                db = mInternalDbHelper.getWritableDatabase();

                // A password in the values is encoded before the update, the same way insert
                // stores it, so callers always pass plain text.
                if (values.containsKey("password")) {
                    values.put("password",
                            Password.encode(values.getAsString("password")));
                }
                count = db.update(
                        "accounts",
                        values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case ACCOUNTS:
                db = mInternalDbHelper.getWritableDatabase();
                if (values.containsKey("password")) {
                    values.put("password",
                            Password.encode(values.getAsString("password")));
                }
                count = db.update("accounts", values, selection, selectionArgs);
                break;

            case SYNC_PROFILES:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("sync_profiles", values, selection, selectionArgs);
                break;
            case SYNC_PROFILES_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("sync_profiles", values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case SYNC_DAYS:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("sync_days", values, selection, selectionArgs);
                break;
            case SYNC_DAYS_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("sync_days", values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case SYNC_TIMES:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("sync_times", values, selection, selectionArgs);
                break;
            case SYNC_TIMES_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("sync_times", values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case FOLDER_KINDS:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("folder_kinds", values, selection, selectionArgs);
                break;

            case CATEGORY_INFO: {
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("category_info", values, selection, selectionArgs);
                break;
            }

            case CATEGORY_INFO_ID: {
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("category_info", values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            case PASSWORD_HISTORY: {
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("password_history", values, selection, selectionArgs);
                break;
            }
            case UNC_MANAGER:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("unc_manager", values, selection, selectionArgs);
                break;

            case UNC_MANAGER_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.update("unc_manager", values,
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case SYNC_MASTER:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update("sync_master", values, selection, selectionArgs);
                }
                break;

            case FOLDERS_ID:
                db = getMailboxDb(getContext());
                if (null != db) {
                    boolean resetSync = false;
                    String idSelection = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    // Setting sync_key to "0" is treated as a sync reset: the folder's messages
                    // are removed from the event stream before the update, and
                    // Utils.notifiyLastEmail is called with 2 after it; any other key value is a
                    // plain update.
                    if (values.containsKey("sync_key")) {
                        String syncKey = values.getAsString("sync_key");
                        if ("0".equals(syncKey)) {
                            resetSync = true;
                            EventStreamService.removeMessageByFolder(getContext(), idSelection, selectionArgs);
                        }
                    }
                    count = db.update("folders", values,
                            idSelection,
                            selectionArgs);
                    if (resetSync) {
                        Utils.notifiyLastEmail(getContext(), 2);
                    }
                }
                break;

            case FOLDERS: {
                db = getMailboxDb(getContext());
                if (db != null) {
                    boolean resetSync = false;
                    if (values.containsKey("sync_key")) {
                        String syncKey = values.getAsString("sync_key");
                        // Same reset rule as for a single folder, applied to every folder the
                        // caller's selection matches.
                        if ("0".equals(syncKey)) {
                            resetSync = true;
                            EventStreamService.removeMessageByFolder(getContext(), selection, selectionArgs);
                        }
                    }
                    count = db.update("folders", values, selection, selectionArgs);
                    if (resetSync) {
                        Utils.notifiyLastEmail(getContext(), 2);
                    }
                }
                break;
            }

            case COMMANDS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update("commands", values, selection, selectionArgs);
                }
                break;

            case MESSAGES: {
                db = getMailboxDb(getContext());

                // Category info is merged before the body is encrypted, and both happen before the
                // delete_sync_on_server handling and the update itself.
                EasUtils.updateCategoryInfoInValue(getContext(), values);
                if (db != null) {
                    DataEncryption.transEncryptBodyData(values);
                    // Setting delete_sync_on_server to 1 removes the selected messages from the
                    // event stream, and 0 adds them back through PlatformMailOperation. The ids
                    // are collected before the update, while the selection still matches the old
                    // values.
                    Integer deleteSyncOnServerValue = values.getAsInteger("delete_sync_on_server");
                    if (null != deleteSyncOnServerValue && deleteSyncOnServerValue == 1) {
                        long[] messageRids = getSelectionIds(db, selection, selectionArgs);
                        EventStreamService.removeMessagesById(getContext(), messageRids);
                    } else if (null != deleteSyncOnServerValue && deleteSyncOnServerValue == 0) {
                        PlatformMailOperation.createAddEmail(getContext(),
                                getSelectionIds(db, selection, selectionArgs), selectionArgs);
                    }
                    count = db.update("messages", values, selection, selectionArgs);
                }
                if (count > 0 && Integer.valueOf(1).equals(values.getAsInteger("sync_dirty"))) {
                }
                break;
            }

            case MESSAGES_ID: {
                db = getMailboxDb(getContext());

                EasUtils.updateCategoryInfoInValue(getContext(), values);
                if (db != null) {
                    DataEncryption.transEncryptBodyData(values);
                    // The id from segment 1 narrows the update to one message; the optional caller
                    // selection is ANDed in parentheses.
                    count = db.update(
                            "messages",
                            values,
                            BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                }
                if (count > 0 && Integer.valueOf(1).equals(values.getAsInteger("sync_dirty"))) {
                }
                break;
            }

            case MEETING_REQUESTS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update("meeting_requests", values, selection, selectionArgs);
                }
                break;

            case MEETING_REQUESTS_ID:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update(
                            "meeting_requests",
                            values,
                            MeetingRequests._ID + "=" + uri.getPathSegments().get(1)
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                }
                break;

            case ATTACHMENTS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update("attachments", values, selection, selectionArgs);
                }
                break;
            case ATTACHMENTS_ID:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update(
                            "attachments",
                            values,
                            BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                }

                break;

            case FLAG:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update("flags", values, selection, selectionArgs);
                }
                break;

            case FILTER_SETTINGS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.update("messages_filter", values, selection, selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Returns an empty array, never null, when the query yields no cursor; otherwise the ids in
     * cursor order, sized from getCount.
     */
    private long[] getSelectionIds(SQLiteDatabase database, String selection,
            String[] selectionArgs) {
        long[] messageIds = null;
        Cursor cursor = database.query("messages", new String[] {
            BaseColumns._ID
        }, selection,
                selectionArgs, null, null, null);
        if (null == cursor) {
            messageIds = new long[0];
        } else {
            messageIds = new long[cursor.getCount()];
            try {
                if (cursor.moveToFirst()) {
                    int index = 0;
                    do {
                        messageIds[index] = cursor.getLong(0);
                        index++;
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return messageIds;
    }

    /**
     * Does not delete messages: for each matched row it inserts command 401 into commands with the
     * kind, row id, folder_id and item_id, and sends one COMMAND_QUEUED broadcast carrying the
     * kind when any row matched. It returns the number of matched rows, which delete reports as
     * its count.
     */
    private int deleteItem(SQLiteDatabase database, int kind, String selection,
            String[] selectionArgs) {
        int deleteCount = 0;

        Cursor cursor = database.query("messages", new String[] {
                BaseColumns._ID, "folder_id", "item_id"
        }, selection,
                selectionArgs, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues value = new ContentValues();
                        value.put("command", 401);
                        value.put("folder_kind", kind);
                        value.put("item_rowid", cursor.getLong(0));
                        value.put("folder_id", cursor.getString(1));
                        value.put("item_id", cursor.getString(2));
                        database.insert("commands", null,
                                value);
                    } while (cursor.moveToNext());
                    Intent intent = new Intent();
                    intent.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    intent.putExtra("FolderKind", kind);
                    getContext().sendBroadcast(intent);

                }
                deleteCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return deleteCount;
    }

    /**
     * Removes the attachment files of the given message through the media scanner and drops
     * their rows.
     */
    private void deleteAttachmentByMessageId(SQLiteDatabase db, final long messageRid) {
        // Negative ids are skipped, and only paths that are non-empty and exist on disk are
        // collected.
        if (messageRid >= 0) {
            final String where = Attachments.MESSAGE_ID + "=" + messageRid;
            ArrayList<String> paths = new ArrayList<String>();

            Cursor cursor = db.query("attachments", new String[] {
                    "_data"
                },
                    where, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String cachedFile = cursor.getString(0);
                            if (!TextUtils.isEmpty(cachedFile)) {
                                File file = new File(cachedFile);
                                if (file.exists()) {
                                    paths.add(cachedFile);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            for(int location = 0; location < paths.size(); location++) {
                // Each existing file is handed to Utils.mediaScan, and removal happens in the
                // callback only when the scan yields a media URI: that URI is deleted through the
                // resolver and the attachment row whose _data equals the path is dropped. A scan
                // without a URI leaves the file and its row in place.
                Utils.mediaScan(getContext(), paths.get(location), new EmMediaScannerNotifier.EmMediaScanCompleteListener() {

                    @Override
                    public void onScanComplete(String path, Uri uri, Object tag) {
                        if (uri != null) {
                            SQLiteDatabase database = EmailProvider.getMailboxDb(EmailProvider.this.getContext());
                            EmailProvider.this.getContext().getContentResolver().delete(uri, null,null);
                            database.delete("attachments", "_data=?",new String[] {path});
                        }
                    }

                }, null);
            }
        }
    }

    /**
     * Deletes the stored files on disk for the message and leaves the attachment rows to the
     * caller; the ATTACHMENTS_WITH_MESSAGE_ID delete removes the rows right after this.
     */
    private void deleteFileByMessageId(SQLiteDatabase db, final long messageId) {
        if (messageId >= 0) {
            final String where = Attachments.MESSAGE_ID + "=" + messageId;

            Cursor cursor = db.query("attachments", new String[] {
                    "_data"
                },
                    where, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String cachedFile = cursor.getString(0);
                            if (!TextUtils.isEmpty(cachedFile)) {
                                File file = new File(cachedFile);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Unmatched URIs throw IllegalArgumentException. Observers on the request URI are notified
     * even when nothing was deleted, and deleting folders also notifies the messages URI when rows
     * went.
     */
    @Override
    public int delete(Uri uri, final String selection, final String[] selectionArgs) {

        SQLiteDatabase db = null;
        int count = 0;
        Uri subNotiUri = null;
        switch (sUriMatcher.match(uri)) {

            case ENGINE_SETTINGS_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete(
                        "engine_settings",
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);

                break;

            case ACCOUNTS_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete(
                        "accounts",
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case CATEGORY_INFO_ID: {
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete(
                        "category_info",
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);

                break;
            }

            case CATEGORY_INFO: {
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("category_info", selection, selectionArgs);

                break;
            }

            case PASSWORD_HISTORY: {
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("password_history",
                        selection, selectionArgs);
                break;
            }
            case UNC_MANAGER:
                db = mInternalDbHelper.getWritableDatabase();
                count = db
                        .delete("unc_manager", selection, selectionArgs);
                break;

            case UNC_MANAGER_ID:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete(
                        "unc_manager",
                        BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;

            case SYNC_MASTER:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete("sync_master", selection, selectionArgs);
                }
                break;

            case ALL_FOLDERS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    // ALL_FOLDERS deletes from the mailbox database's all_folders table and
                    // reports any deletion on the messages URI as well.
                    count = db.delete("all_folders", selection, selectionArgs);
                    if (count > 0) {
                        subNotiUri = Messages.CONTENT_URI;
                    }
                }
                break;

            case FOLDERS_ID:
                db = getMailboxDb(getContext());
                if (db != null) {
                    String idSelection = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    // The folder's messages leave the event stream before the folder row is
                    // deleted.
                    EventStreamService.removeMessageByFolder(getContext(), idSelection, selectionArgs);
                    count = db.delete("folders",
                            idSelection, selectionArgs);
                }
                break;

            case FOLDERS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    EventStreamService.removeMessageByFolder(getContext(), selection, selectionArgs);
                    count = db.delete("folders", selection, selectionArgs);
                    if(count>0){
                        subNotiUri = Messages.CONTENT_URI;
                    }
                }
                break;

            // For one message: the event stream entry goes first, then either a real delete when
            // EasUtils.isServerInitiatedUri accepts the URI, or command queuing through deleteItem
            // for local requests. Attachment cleanup runs in both cases.
            case MESSAGES_ID: {
                db = getMailboxDb(getContext());
                if (null != db) {
                    long deletingMessageRid = Long.parseLong(uri.getPathSegments().get(1));
                    String where = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    EventStreamService.removeMessages(getContext(), where, selectionArgs);
                    if (EasUtils.isServerInitiatedUri(uri)) {
                        count = db.delete("messages",
                                where, selectionArgs);
                    } else {
                        count = deleteItem(db, 2, where,
                                selectionArgs);
                    }
                    if (deletingMessageRid >= 0) {
                        deleteAttachmentByMessageId(db, deletingMessageRid);
                    }
                }
                break;
            }

            case MESSAGES: {
                db = getMailboxDb(getContext());
                if (null != db) {
                    // The ids are collected before the delete, because after a real delete no rows
                    // remain to find them from.
                    long[] deletingMessageRids = getSelectionIds(db, selection, selectionArgs);
                    EventStreamService.removeMessages(getContext(), selection, selectionArgs);
                    if (EasUtils.isServerInitiatedUri(uri)) {
                        count = db.delete("messages", selection,
                                selectionArgs);
                    } else {
                        count = deleteItem(db, 2, selection,
                                selectionArgs);
                    }
                    for (long deletingMessageRid : deletingMessageRids) {
                        if (deletingMessageRid >= 0) {
                            deleteAttachmentByMessageId(db, deletingMessageRid);
                        }
                    }
                }
                break;
            }
            case COMMANDS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete("commands", selection, selectionArgs);
                }
                break;

            case ATTACHMENTS_WITH_MESSAGE_ID:
                db = getMailboxDb(getContext());
                if (db != null) {
                    // Segment 2 is the message row id, concatenated into the statement; the
                    // statement has no placeholder, so callers pass null selectionArgs.
                    String messageId = uri.getPathSegments().get(2);
                    if (messageId != null) {
                        /*delete the saved attachment files */
                        deleteFileByMessageId(db, Long.valueOf(messageId));
                        /*delete the attachment rows*/
                        count = db.delete("attachments", Attachments.MESSAGE_ID + "="
                                + messageId, selectionArgs);
                    }
                }
                break;

            case MEETING_REQUESTS_ID:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete(
                            "meeting_requests",
                            MeetingRequests._ID + "=" + uri.getPathSegments().get(1)
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                }
                break;

            case MEETING_REQUESTS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete("meeting_requests", selection, selectionArgs);
                }

                break;

            case SEARCH_GAL:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete("search_gal", selection, selectionArgs);
                }
                break;

            case EVENTLOG:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("eventlog", selection, selectionArgs);
                break;

            case FLAG:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete("flags", selection, selectionArgs);
                }
                break;
            case FILTER_SETTINGS:
                db = getMailboxDb(getContext());
                if (db != null) {
                    count = db.delete("messages_filter", selection, selectionArgs);
                }
                break;

            case ENGINE_SETTINGS:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("engine_settings", selection, selectionArgs);
                break;

            case ACCOUNTS:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("accounts", selection, selectionArgs);
                break;

            case FOLDER_KINDS:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("folder_kinds", selection, selectionArgs);
                break;
            case SYNC_TIMES:
                db = mInternalDbHelper.getWritableDatabase();
                count = db.delete("sync_times", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies on the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        if(subNotiUri!=null){
            getContext().getContentResolver().notifyChange(subNotiUri, null);
        }
        return count;
    }

    /**
     * Checks that the given path is the local file recorded for the given attachment row.
     */
    private boolean isStoredAttachmentPath(String attachmentId, String attachmentPath) {
        // Null ids or paths, a missing mailbox database and an attachment without a stored path
        // all count as a mismatch.
        if (attachmentId == null || attachmentPath == null) {
            return false;
        }
        SQLiteDatabase db = getMailboxDb(getContext());
        if (db == null) {
            return false;
        }
        String storedPath = null;
        // The id is bound as an argument, so a non-numeric segment simply finds no row.
        Cursor c = db.query("attachments", new String[] {
                AttachmentsColumns.DATA
            }, BaseColumns._ID + "=?", new String[] {
                attachmentId
            }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    storedPath = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (TextUtils.isEmpty(storedPath)) {
            return false;
        }
        // An exact string match passes at once; otherwise both paths are made canonical, so
        // /a/b/../c.jpg and /a/c.jpg are equal, and an IOException during that step counts as a
        // mismatch.
        if (storedPath.equals(attachmentPath)) {
            return true;
        }
        try {
            return new File(storedPath).getCanonicalPath().equals(
                    new File(attachmentPath).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the default account, or null if it is not ready.
     */
    Account getAccount() {
        Account account;
        try {
            account = Account.getDefault(getContext());
        } catch (Account.AccountNotReadyException e) {
            account = null;
        }
        return account;
    }

    /**
     * Serves the notification sound, raw attachment files and generated thumbnails. Attachment
     * files open read-only whatever the mode, and a failed path check, a non-image or a missing
     * file gives null rather than FileNotFoundException; other codes throw
     * UnsupportedOperationException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = sUriMatcher.match(uri);
        ParcelFileDescriptor pfd = null;
        switch (match) {
            case DEF_RINGTONE: {
                // With no default account this case breaks out and returns null.
                final Account account = getAccount();
                if (account == null) {
                    break;
                }//No Account.
                // The account's stored ringtone_uri wins; when none is set RingtoneManager
                // supplies a valid one, and the descriptor is opened through the resolver with the
                // caller's mode.
                final String ascii = account.getString("ringtone_uri");
                Uri ringtone = ascii != null ? Uri.parse(ascii) : null;
                if (ringtone == null) {
                    /* No ringtone uri has been set up yet.  Try to return a default tone.*/
                    ringtone = RingtoneManager.getValidRingtoneUri(getContext());
                }
                if (null != ringtone) {
                    pfd = getContext().getContentResolver().openFileDescriptor(ringtone, mode);
                    break;
                }
            }
            // falls through when no ringtone uri is available
            case ATTACHMENTS_THUMBNAIL:
            case ATTACHMENTS_RAW: {
                // Segment 1 is the attachment row id, segment 2 the decoded local path, and
                // segment 3 the format marker.
                List<String> paths = uri.getPathSegments();
                String attachmentId = paths.get(1);
                String attachmentPath = paths.get(2);
                String format = paths.get(3);
                File f = null;
                // The path from the URI must equal the _data stored for that attachment row, so
                // only the file recorded for the row is ever opened.
                if (!isStoredAttachmentPath(attachmentId, attachmentPath)) {
                    pfd = null;
                    break;
                }
                if (Attachments.FORMAT_THUMBNAIL.equals(format)) {
                    int width = Integer.parseInt(paths.get(4));
                    int height = Integer.parseInt(paths.get(5));
                    File cacheDir = getContext().getCacheDir();
                    // The cached name is "thmb_" plus the base name without extension:
                    // /x/photo.jpg gives thmb_photo in the cache directory. An existing file with
                    // that name is reused as it is, whatever width and height this request asks
                    // for.
                    String fileName = "thmb_" + FilenameUtils.getBaseName(attachmentPath);
                    f = new File(cacheDir, fileName);
                    if (!f.exists()) {
                        Uri attachmentRaw = Attachments.getAttachmentFileUri(
                                Long.valueOf(attachmentId),
                                attachmentPath);
                        // getType on the RAW form of the same attachment returns the stored mime
                        // type, which createThumbnail needs to decide whether the file is an
                        // image.
                        String mimeType = getType(attachmentRaw);
                        pfd = null;
                        FileInputStream in = null;
                        FileOutputStream out = null;
                        try {
                            in = new FileInputStream(new File(attachmentPath));
                            Bitmap thumbnail = Attachments.createThumbnail(mimeType, in);
                            if (thumbnail == null) {
                                // A non-image attachment leaves pfd null, so the request returns
                                // null and no cache file is written.
                                break;
                            }
                            // Create thumbnail with size spec from request
                            thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, true);
                            out = new FileOutputStream(f);
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            thumbnail.compress(
                                    Bitmap.CompressFormat.PNG, 100, out);
                            // Closing here surfaces write errors as IOException; the closeQuietly
                            // calls in finally then act on streams that are already closed or
                            // null.
                            out.close();
                            in.close();
                        } catch (IOException ioe) {
                            // On an IOException the request returns null; the break skips the
                            // existence check below.
                            break;
                        } finally {
                            IOUtils.closeQuietly(out);
                            IOUtils.closeQuietly(in);
                        }
                    }
                } else {
                    // A raw request opens the recorded local file directly.
                    if (attachmentPath != null) {
                        f = new File(attachmentPath);
                    }
                }
                if (f != null && f.exists()) {
                    // ParcelFileDescriptor.open throws FileNotFoundException if the file cannot be
                    // opened even though it exists.
                    pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                } else {
                    pfd = null;
                }
                break;
            }

            default:
                throw new UnsupportedOperationException(uri.toString());
        }
        return pfd;
    }


}
