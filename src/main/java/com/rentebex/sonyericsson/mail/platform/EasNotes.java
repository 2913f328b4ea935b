/*
 * Declares column names, integer codes and URIs for a content provider that holds notes, folders
 * and commands under a single authority. Callers build their queries and inserts from these names
 * and URIs. The only behavior is Notes.addToFolder, which can link a note's ContentValues to a
 * folder row before inserting them through a ContentResolver. The Notes, Folders and Commands URIs
 * differ only in their path segment.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class EasNotes {

    static final String TAG = EasNotes.class.getSimpleName();
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_notes";


    public static interface NotesColumns extends EasDbSchema.ItemsColumns {
        public static final String SUBJECT = "subject";
        public static final String LAST_MODIFIED_DATE = "last_modified_date";
        public static final String MESSAGE_CLASS = "message_class";
        /* AirSyncBase fields*/
        public static final String BODY_TYPE = "body_type";
        public static final String BODY = "body";
        public static final String NATIVE_BODY_TYPE = "native_body_type";
        public static final String ESTIMATED_SIZE = "estimated_size";
        public static final String BODY_TRUNCATED = "body_truncated";
    }

    public static final class Notes implements NotesColumns, BaseColumns {

        /**
         * Codes 0 to 2 for how much of a note's content has been fetched. DEFAULT_BODY_TRUNCATED
         * below uses the value 1, the same number as NOT_FETCHED.
         */
        public static final int WHOLE_FETCHED = 0;
        public static final int NOT_FETCHED = 1;
        public static final int NOW_FETCHING = 2;

        /**
         * Body format codes start at 1, so 0 names no format in this set.
         */
        public static final int PLAIN_TEXT = 1;
        public static final int HTML = 2;
        public static final int RTF = 3;
        public static final int MIME = 4;

        public static final int DEFAULT_BODY_TYPE = PLAIN_TEXT;
        public static final int DEFAULT_BODY_TRUNCATED = 1;

        public static final String PATH = "notes";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH);
        /**
         * Same path as CONTENT_URI with the query parameter SERVER=1 appended. A provider can read
         * it with Uri.getQueryParameter while the table path stays notes.
         */
        public static final Uri CONTENT_SERVER_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH + "?SERVER=1");

        /**
         * The dir type describes a set of rows and the item type a single row. Both end in the
         * authority and path, giving
         * vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_notes.notes.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;


        /**
         * Inserts a note row and returns whatever Uri the provider's insert gives back. A
         * folderRowId of -1 skips the link, so the row carries folder_rowid only if cv already
         * holds it. Any other id, for example 7, is written into cv as folder_rowid=7. The
         * caller's ContentValues is changed in place, so reusing cv for another insert carries the
         * folder id along.
         */
        public static Uri addToFolder(final ContentResolver resolver,
                final ContentValues cv, final long folderRowId) {
            if (folderRowId != -1L) {
                cv.put("folder_rowid", folderRowId);
            }
            return resolver.insert(CONTENT_URI, cv);
        }
    }

    public static final class Folders implements EasDbSchema.FoldersColumns, BaseColumns {

        public static final String PATH = "folders";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + EasNotes.AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + EasNotes.AUTHORITY + "." + PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + EasNotes.AUTHORITY + "." + PATH;

        /**
         * Folder lists sort by folder_type in ascending order when a caller passes this as
         * sortOrder.
         */
        public static final String DEFAULT_SORT_ORDER = "folder_type ASC";
    }

    public static final class Commands implements EasDbSchema.CommandsColumns, BaseColumns {

        public static final String PATH = "commands";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + EasNotes.AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + EasNotes.AUTHORITY + "." + PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + EasNotes.AUTHORITY + "." + PATH;
    }

}
