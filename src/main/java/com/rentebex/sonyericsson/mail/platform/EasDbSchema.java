/*
 * Holds the table names and column-name strings shared by the providers, so EasContacts builds its
 * Folders and Commands paths from TBL_FOLDERS and TBL_COMMANDS and extends these column interfaces
 * for its own tables. Every member is a compile-time String constant; there are no methods or
 * state.
 */
package com.rentebex.sonyericsson.mail.platform;

/**
 * Database schema definitions shared by the internal modules.
 */
public class EasDbSchema {
    /**
     * Constants for table names
     */
    public static final String TBL_FOLDERS = "folders";
    public static final String TBL_COMMANDS = "commands";
    
    /**
     * Columns for folders table.
     */
    public interface FoldersColumns {
        public static final String FOLDER_ID = "folder_id";

        public static final String PARENT_ID = "parent_id";

        /**
         * KIND and TYPE are separate columns, folder_kind and folder_type; EasContacts.Folders
         * sorts by folder_type.
         */
        public static final String KIND = "folder_kind";

        public static final String TYPE = "folder_type";

        public static final String DISPLAY_NAME = "display_name";

        public static final String RINGTONE_URI = "ringtone_uri";

        public static final String SYNC_KEY = "sync_key";

        /**
         * Same column name as ItemsColumns.SYNC_DIRTY, "sync_dirty".
         */
        public static final String SYNC_DIRTY = "sync_dirty";

        public static final String SYNC_DATE = "sync_date";

        public static final String ATTEMPT_DATE = "attempt_date";

        public static final String STAR_MARK = "star_mark";

        public static final String FILTER_DIRTY = "filter_dirty";

        public static final String UNREAD_COUNT = "unread_count";

        public static final String AUTO_SYNC = "auto_sync";

        /**
         * To make strategy for how to sync the folders with remote server.
         */
        public static final String SYNC_MARK = "sync_mark";
    }
    
    /**
     * Columns for items table.
     */
    public interface ItemsColumns {
        public static final String ITEM_ID = "item_id";

        public static final String FOLDER_ID = "folder_id";

        /**
         * Items carry both folder_id and folder_rowid; EasContacts.Contacts.addToFolder fills
         * folder_rowid from a long.
         */
        public static final String FOLDER_ROWID = "folder_rowid";

        /**
         * Categories used to classify the items.
         */
        public static final String CATEGORIES = "categories";

        public static final String SYNC_DIRTY = "sync_dirty";

        public static final String CATEGORIES_INDEX = "categories_index";
    }

    /**
     * Columns for commands table.
     */
    public interface CommandsColumns {
        public static final String FOLDER_ID = "folder_id";

        public static final String FOLDER_KIND = "folder_kind";

        public static final String FOLDER_ROWID = "folder_rowid";

        public static final String ITEM_ID = "item_id";

        public static final String ITEM_ROWID = "item_rowid";

        public static final String COMMAND = "command";

        public static final String ARG1 = "arg1";

        /**
         * try_count and max_try_count are kept as two columns on each commands row.
         */
        public static final String TRY_COUNT = "try_count";

        public static final String MAX_TRY_COUNT = "max_try_count";

        public static final String SYNC_MARK = "sync_mark";
    }
}
