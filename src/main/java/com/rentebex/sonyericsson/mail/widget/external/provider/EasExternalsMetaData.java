package com.rentebex.sonyericsson.mail.widget.external.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasDbSchema;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

public class EasExternalsMetaData {

    static final String TAG = EasExternalsMetaData.class.getSimpleName();

    /**
     * Every URI below is built from this string, so changing it changes all of them;
     * ContentResolver calls reach only a provider registered under the same authority.
     */
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.external";
	
    public static class Messages implements EasEmail.MessagesColumns, BaseColumns {

        public static final String PATH = "messages";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        public static final Uri CONTENT_WIDGET_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH + "/widget");
        public static final Uri CONTENT_WIDGET_FOR_SCROLL_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH + "/widget");
        /**
         * The vnd.android.cursor.dir prefix marks a multi-row cursor type; the CONTENT_ITEM_TYPE
         * strings elsewhere use vnd.android.cursor.item for a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.external.messages";

    }
    
    public static class MessageFolders implements EasDbSchema.FoldersColumns, BaseColumns {

        public static final String PATH = "message_folders";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.external.message_folders";
        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.external.message_folders";

        /**
         * Raw SQL ORDER BY text that sorts folders by their folder_type column in ascending order.
         */
        public static final String DEFAULT_SORT_ORDER = "folder_type ASC";
    }    
    
    /**
     * Calendar event rows keyed by _ID, with columns from EasCalendar.EventsColumns; unlike the
     * folder classes it declares no MIME types.
     */
    public static final class Calendar implements EasCalendar.EventsColumns, BaseColumns {
        public static final String PATH = "calendar";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    }

    public static final class Tasks implements EasTasks.TasksColumns, BaseColumns {
        public static final String PATH = "tasks";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.external.tasks";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.external.tasks";
        public static final Uri CONTENT_WIDGET_URI = 
                Uri.parse("content://" + AUTHORITY + "/" + PATH + "/widget");
        public static final String DEFAULT_SORT_ORDER = "due_date ASC";
    }

    /**
     * Has the same folder columns as MessageFolders but its own path; ExternalColorTables queries
     * it for folder _ID values when it seeds calendar colors.
     */
    public static final class CalendarFolders implements EasDbSchema.FoldersColumns, BaseColumns {

        public static final String PATH = "calendar_folders";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + PATH);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.external.calendar_folders";
        
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.external.calendar_folders";

        public static final String DEFAULT_SORT_ORDER = "folder_type ASC";
    }
    
    public static final class Instances implements CalendarObjects.InstancesColumns, BaseColumns {
        public static final String PATH = "instances";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH + "/when");
    }

    /**
     * Per-folder calendar color rows that ExternalColorTables reads and writes through its color
     * and folder_rowid columns; it does not implement BaseColumns, so it inherits no _ID constant.
     */
    public static class CalendarClass implements CalendarObjects.CalendarClassColumns {
        public static final String PATH = "calendar_class";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.external.calendar_class";
        /**
         * Single-row MIME type, named CONTENT_TYPE_ID here where the other classes use
         * CONTENT_ITEM_TYPE.
         */
        public static final String CONTENT_TYPE_ID = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.external.calendar_class";
    }

}
