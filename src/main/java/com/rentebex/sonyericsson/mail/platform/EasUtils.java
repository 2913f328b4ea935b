/*
 * Static helpers for the EAS content providers: they map folder type codes to folder kind codes
 * (1–7, or -1), map kinds to the folders, commands and items content URIs, and run small queries
 * against them. They also build the shared SQLite schema, a folders table and a commands queue
 * tied to a per-kind items table by triggers, and hold the upgrade steps that add columns and
 * triggers to older databases. On a fresh database createEasCommonObjects produces the same schema
 * the v2–v4 upgrades reach. The class also reads "1" flags from URI query parameters, resolves the
 * default account, and turns a newline-separated category list into a "<id>" index string.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;

import java.util.Random;

public class EasUtils {
    private static final String TAG = EasUtils.class.getSimpleName();

    /**
     * Fires an implicit intent with the wizard action; FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start it, and SINGLE_TOP reuses an instance already at the top of the stack.
     */
    public static void startSyncActivity(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_WIZARD_UI");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * True only when the SERVER query parameter is exactly "1"; a missing parameter gives null,
     * which "1".equals handles without throwing, but uri itself must not be null.
     */
    public static boolean isServerInitiatedUri(Uri uri) {
        String server = uri.getQueryParameter("SERVER");
        return "1".equals(server);
    }

    /**
     * Same "1" test as isServerInitiatedUri, applied to the "remove" query parameter.
     */
    public static boolean isScheduleRemoveAlarmUri(Uri uri) {
        String server = uri
                .getQueryParameter("remove");
        return "1".equals(server);
    }

    /**
     * @return the folder kind for the given folder type, or -1 if it is unknown
     */
    public static int getFolderKind(int folderType) {
        // The first predicate that matches wins, so a type accepted by several predicates gets the
        // earliest kind: mail 2, contacts 3, calendar 4, tasks 5, notes 6, journal 7, generic 1.
        // Generic is tested last.
        return (EasConstants.FolderTypes.isMailFolder(folderType) ? 2
                : EasConstants.FolderTypes.isContactsFolder(folderType) ? 3
                        : EasConstants.FolderTypes.isCalendarFolder(folderType) ? 4
                                : EasConstants.FolderTypes.isTasksFolder(folderType) ? 5
                                        : EasConstants.FolderTypes.isNotesFolder(folderType) ? 6
                                                : EasConstants.FolderTypes.isJournalFolder(folderType) ? 7
                                                        : EasConstants.FolderTypes.isGenericFolder(folderType) ? 1
                                                                : -1);
    }

    /**
     * Kinds 1 and 2 share the email folders table. Kind 7, -1 and any other value fall through the
     * switch and return null, which callers check before querying.
     */
    public static Uri getFoldersUri(int folderKind) {
        Uri uri = null;
        switch (folderKind) {
        case 3:
            uri = EasContacts.Folders.CONTENT_URI;
            break;
        case 4:
            uri = EasCalendar.Folders.CONTENT_URI;
            break;
        case 5:
            uri = EasTasks.Folders.CONTENT_URI;
            break;
        case 6:
            uri = EasNotes.Folders.CONTENT_URI;
            break;
        case 2:
        case 1:
            uri = EasEmail.Folders.CONTENT_URI;
            break;
        }
        return uri;
    }

    /**
     * Same kind-to-provider mapping as getFoldersUri, pointing at each provider's commands queue;
     * unmatched kinds return null.
     */
    public static Uri getCommandsUri(int folderKind) {
        Uri uri = null;
        switch (folderKind) {
        case 3:
            uri = EasContacts.Commands.CONTENT_URI;
            break;
        case 4:
            uri = EasCalendar.Commands.CONTENT_URI;
            break;
        case 5:
            uri = EasTasks.Commands.CONTENT_URI;
            break;
        case 6:
            uri = EasNotes.Commands.CONTENT_URI;
            break;
        case 2:
        case 1:
            uri = EasEmail.Commands.CONTENT_URI;
            break;
        }
        return uri;
    }

    /**
     * Same mapping for item tables: contacts, events, tasks, notes, or email messages for kinds 1
     * and 2; unmatched kinds return null.
     */
    public static Uri getItemsUri(int folderKind) {
        Uri uri = null;
        switch (folderKind) {
        case 3:
            uri = EasContacts.Contacts.CONTENT_URI;
            break;
        case 4:
            uri = EasCalendar.Events.CONTENT_URI;
            break;
        case 5:
            uri = EasTasks.Tasks.CONTENT_URI;
            break;
        case 6:
            uri = EasNotes.Notes.CONTENT_URI;
            break;
        case 2:
        case 1:
            uri = EasEmail.Messages.CONTENT_URI;
            break;
        }
        return uri;
    }

    /**
     * Copies only the first matching row into a ContentValues keyed by column name. The result is
     * null when the kind is unknown, the cursor is null or no row matches. projection must be
     * non-null because the loop iterates it.
     */
    public static ContentValues fetchFolderInfo(ContentResolver resolver, int folderKind,
            String[] projection, String selection, String[] selectionArgs) {
        ContentValues folderInfo = null;
        final Uri contentUri = getFoldersUri(folderKind);
        if (contentUri == null) {
            // folderKind error
            return folderInfo;
        }
        Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    folderInfo = new ContentValues();
                    // Each column is read with getString, so numbers come back as their text form.
                    for (String name : projection) {
                        folderInfo.put(name, c.getString(c.getColumnIndex(name)));
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when reading a column throws.
                c.close();
            }
        }
        return folderInfo;
    }

    /**
     * Return folder rowId in DB.
     *
     * @return folder _id, return -1 if cannot find relative folder.
     */
    public static long getFolderRowIdByType(ContentResolver cr, int folderKind, int folderType) {
        final Uri contentUri = getFoldersUri(folderKind);
        if (contentUri == null) {
            // folderKind error
            return -1;
        }
        final String selection = (new StringBuilder()).
                append("folder_type").
                append("=").append(folderType).toString();
        final String[] projection = new String[] {
            "_id"
        };
        Cursor cursor = cr.query(contentUri, projection, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Returning inside try still runs the finally block, so the cursor is closed
                    // on this path too.
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }


    /**
     * A kind counts as synchronizing if its commands table holds any row with command 0 or 200 and
     * sync_mark=1 for that kind, e.g. kind 3 adds "folder_kind=3". Command 0 rows come from the
     * addRequest trigger and 200 rows from updateRequest. Kinds 1 and 2 share one table, and the
     * folder_kind term keeps them apart.
     */
    public static boolean isFolderSynchronizing(ContentResolver cr, int folderKind) {
        boolean isSync = false;

        Uri uri = getCommandsUri(folderKind);
        if (uri != null) {
            final String selection =
                    "command IN (0, 200) " + "AND " +
                    "sync_mark=1 " +
                    "AND " + "folder_kind=" + folderKind;
            final String[] projections = new String [] {
                "_id"
            };

            Cursor c = cr.query(uri, projections, selection, null, null);
            if (c != null) {
                try {
                    isSync = c.getCount() > 0;
                } finally {
                    c.close();
                }
            }
        }
        return isSync;
    }

    /**
     * True if any row in the kind's folders table has auto_sync=2. There is no folder_kind term,
     * so kinds 1 and 2 both inspect the whole shared email folders table.
     */
    public static boolean isSyncSuspended(ContentResolver cr, int folderKind) {
        boolean suspended = false;

        Uri uri = getFoldersUri(folderKind);
        if (uri != null) {
            final String selection = "auto_sync=2";
            final String[] projections = new String[] {
                "_id"
            };

            Cursor c = cr.query(uri, projections, selection, null, null);
            if (c != null) {
                try {
                    suspended = c.getCount() > 0;
                } finally {
                    c.close();
                }
            }
        }
        return suspended;
    }

    /**
     * folderKindString is concatenated as the table name. SQLite rejects adding a column that
     * already exists, so this step can run only once per table. The column is later filled by
     * updateCategoryInfoInValue.
     */
    public static void upgradeForCategory(SQLiteDatabase db, String folderKindString) {
        db.execSQL((new StringBuilder()).append("ALTER TABLE ").append(folderKindString).append(
                " ADD COLUMN categories_index TEXT DEFAULT NULL ").toString());
    }

	/**
	 * Drops and recreates commandsDeleteItem so the step can be rerun, pointing the trigger at the
	 * given items table. The SQL is identical to the one createEasCommonObjects installs.
	 */
	public static void upgradeEasCommonObject_v4(SQLiteDatabase db, String itemsTable) {
		db.execSQL("DROP TRIGGER IF EXISTS commandsDeleteItem");
		db.execSQL("CREATE TRIGGER commandsDeleteItem BEFORE INSERT ON commands "
		        + "WHEN new.command=401"
		        + " AND new.arg1=\"0\" BEGIN "
		        + "DELETE FROM " + itemsTable
		        + " WHERE _id=new.item_rowid;" + "END");
	}

    /**
     * Existing rows get attempt_date 0 from the default.
     */
    public static void upgradeEasCommonObject_v2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE folders ADD COLUMN attempt_date INTEGER DEFAULT 0");
    }

    public static void upgradeEasCommonObject_v3(SQLiteDatabase db) {
        // SQLite allows adding a NOT NULL column only with a non-null default, which also fills
        // existing rows. sqlEscapeString wraps the default in single quotes and escapes embedded
        // ones.
        db.execSQL("ALTER TABLE folders ADD COLUMN "
                + "ringtone_uri"
                + " TEXT NOT NULL DEFAULT "
                + DatabaseUtils
                        .sqlEscapeString("content://settings/system/notification_sound"));
    }

    /**
     * Adds star_mark and two triggers that keep it equal to (auto_sync = 1). Inserting a folder
     * with auto_sync 1 sets it to 1; changing auto_sync from 1 to 2 sets it to 0, and from 0 to 1
     * sets it to 1. The updates match rows by folder_id.
     */
    public static void upgradeEasCommonObject_v4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE folders ADD COLUMN " + "star_mark"
                + " INTEGER NOT NULL DEFAULT " + "0");
        db.execSQL("DROP TRIGGER IF EXISTS folderOnStarMarkWhenOnAutoSyncInsert");
        db.execSQL("CREATE TRIGGER folderOnStarMarkWhenOnAutoSyncInsert AFTER INSERT ON folders "
                + "WHEN new.auto_sync = 1"
                + " BEGIN UPDATE folders SET star_mark = "
                + "1" + " WHERE folder_id=new.folder_id "
                + "AND new.auto_sync = 1" + "; END;");
        db.execSQL("DROP TRIGGER IF EXISTS folderOnStarMarkWhenOnAutoSyncUpdate");
        db.execSQL("CREATE TRIGGER folderOnStarMarkWhenOnAutoSyncUpdate UPDATE OF auto_sync "
                + "ON folders WHEN old.auto_sync <> new.auto_sync BEGIN UPDATE folders SET "
                + "star_mark = 1"
                + " WHERE folder_id=new.folder_id AND new.auto_sync = "
                + "1"
                + "; UPDATE folders SET star_mark = "
                + "0"
                + " WHERE folder_id=new.folder_id AND new.auto_sync <> "
                + "1" + "; END;");
    }

    /**
     * itemsTable and folderKind are concatenated into SQL. Triggers are created ON itemsTable, so
     * that table must already exist with _id, folder_id, folder_rowid, item_id and sync_dirty
     * columns. Statement order matters only in that a table must exist before a trigger on it is
     * created.
     */
    public static void createEasCommonObjects(SQLiteDatabase db, int folderKind, String itemsTable) {
        // folder_id is UNIQUE, so one row per server folder. sync_key defaults to '0', the value
        // folderSyncKeyUpdate treats as a reset. The columns already include those the v2–v4
        // upgrades add.
        db.execSQL("CREATE TABLE folders ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "folder_id TEXT NOT NULL, " +
                "parent_id TEXT, " +
                "display_name TEXT, " +
                "folder_kind INTEGER NOT NULL, " +
                "folder_type INTEGER NOT NULL, " +
                "unread_count INTEGER NOT NULL DEFAULT " +
                "0" + ", " +
                "auto_sync INTEGER NOT NULL DEFAULT " + "0" + ", " +
                "filter_dirty INTEGER NOT NULL DEFAULT 0, " +
                "sync_dirty INTEGER NOT NULL DEFAULT 0, " +
                "sync_mark INTEGER NOT NULL DEFAULT 0, " +
                "sync_key TEXT NOT NULL DEFAULT '0', " +
                "sync_date INTEGER DEFAULT 0, " +
                "attempt_date INTEGER DEFAULT 0, " +
                "ringtone_uri" + " TEXT NOT NULL" + " DEFAULT "
                + DatabaseUtils.sqlEscapeString(
                        "content://settings/system/notification_sound") + "," +
                "star_mark" + " INTEGER NOT NULL DEFAULT " +
                "0 , UNIQUE (folder_id) );");
        // These indexes serve lookups by folder_id (used by trigger subqueries), by parent_id, by
        // folder_type (getFolderRowIdByType) and by display_name.
        db.execSQL("CREATE INDEX folderIndex1 ON folders (folder_id);");
        db.execSQL("CREATE INDEX folderIndex2 ON folders (parent_id);");
        db.execSQL("CREATE INDEX folderIndex3 ON folders (folder_type);");
        db.execSQL("CREATE INDEX folderIndex4 ON folders (display_name);");

        // Queue of pending operations. max_try_count defaults to 3, which the sync_mark and
        // try_count triggers below use to cap retries.
        db.execSQL("CREATE TABLE commands ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "command" + " INTEGER NOT NULL," +
                "folder_kind" + " INTEGER NULL," +
                "folder_id" + " TEXT NULL," +
                "item_rowid" + " INTEGER NULL," +
                "item_id" + " TEXT NULL," +
                "arg1" + " TEXT NOT NULL DEFAULT '0', " +
                "try_count" + " INTEGER NOT NULL DEFAULT 0," +
                "max_try_count" +
                " INTEGER NOT NULL DEFAULT " + "3" + "," +
                "sync_mark" + " INTEGER NOT NULL DEFAULT 0" +
                ");");

        // Same star_mark trigger pair as upgradeEasCommonObject_v4, so fresh and upgraded
        // databases behave alike; on a new database the DROP finds nothing.
        db.execSQL("DROP TRIGGER IF EXISTS folderOnStarMarkWhenOnAutoSyncInsert");
        db.execSQL("CREATE TRIGGER folderOnStarMarkWhenOnAutoSyncInsert AFTER INSERT ON folders "
                + "WHEN new.auto_sync = 1"
                + " BEGIN UPDATE folders SET star_mark = "
                + "1" + " WHERE folder_id=new.folder_id "
                + "AND new.auto_sync = 1" + "; END;");
        db.execSQL("DROP TRIGGER IF EXISTS folderOnStarMarkWhenOnAutoSyncUpdate");
        db.execSQL("CREATE TRIGGER folderOnStarMarkWhenOnAutoSyncUpdate UPDATE OF auto_sync "
                + "ON folders WHEN old.auto_sync <> new.auto_sync BEGIN UPDATE folders SET "
                + "star_mark = 1"
                + " WHERE folder_id=new.folder_id AND new.auto_sync = "
                + "1"
                + "; UPDATE folders SET star_mark = "
                + "0"
                + " WHERE folder_id=new.folder_id AND new.auto_sync <> "
                + "1" + "; END;");
        // Setting sync_key to '0' removes the folder's items that have a server item_id, keeping
        // locally created rows whose item_id is null. It fires whenever sync_key is in the SET
        // clause with value '0', even if it was already '0'.
        db.execSQL("CREATE TRIGGER folderSyncKeyUpdate UPDATE OF sync_key " +
                        "ON folders " +
                        "WHEN new.sync_key='0' " +
                        "BEGIN " +
                        "DELETE FROM " + itemsTable + " " +
                        "WHERE folder_id=new.folder_id AND item_id IS NOT NULL;" +
                        "END;");
        //Create Delete trigger, which handles both item and folder deletion
        db.execSQL("CREATE TRIGGER foldersFkDelete " +
                "DELETE ON folders " +
                "BEGIN " +
                "DELETE FROM " + itemsTable + " WHERE folder_id = old.folder_id;" +
                "DELETE FROM commands WHERE (folder_id=old.folder_id) OR (arg1=old._id AND " +
                "(command=402" +
                " OR command=0" + "));" +
                "END;");
        // Only items without a server item_id lose their queued commands here. That way a 401
        // command, whose BEFORE INSERT trigger deletes a server item, still gets stored
        // afterwards.
        db.execSQL("CREATE TRIGGER itemsDelete " +
                "DELETE ON " + itemsTable + " " +
                "WHEN old.item_id IS NULL " +
                "BEGIN " +
                "DELETE FROM commands " +
                "WHERE item_rowid=old._id;" +
                "END;");
        // Any UPDATE that sets sync_mark to 0 bumps try_count, even if it was already 0. That
        // update in turn fires commandsTryCountUpdate.
        db.execSQL("CREATE TRIGGER commandsSyncMarkUpdate " +
                        "UPDATE OF sync_mark " +
                        "ON commands " +
                        "WHEN new.sync_mark=0 " +
                        "BEGIN " +
                        "UPDATE commands SET try_count=try_count+1 WHERE _id=old._id;" +
                        "END");
        // Deletes a command once its attempts reach the cap. With the default max of 3, the third
        // time sync_mark is set to 0, try_count becomes 3 and the row is removed.
        db.execSQL("CREATE TRIGGER commandsTryCountUpdate " +
                        "AFTER UPDATE OF try_count " +
                        "ON commands " +
                        "WHEN new.try_count >= new.max_try_count " +
                        "BEGIN " +
                        "DELETE FROM commands WHERE _id=old._id;" +
                        "END");
        // Inserting a 401 command with arg1 "0" deletes the referenced item row before the command
        // row is written.
        db.execSQL("CREATE TRIGGER commandsDeleteItem BEFORE INSERT ON commands "
                        + "WHEN new.command=401"
                        + " AND new.arg1=\"0\" BEGIN "
                        + "DELETE FROM " + itemsTable
                        + " WHERE _id=new.item_rowid;" + "END");
        // Any 402 command deletes its item row on insert. Deleting the target folder later removes
        // such 402 commands through foldersFkDelete, which matches arg1 to the folder _id.
        db.execSQL("CREATE TRIGGER commandsMoveItem BEFORE INSERT ON commands "
                        + "WHEN new.command=402 BEGIN "
                        + "DELETE FROM " + itemsTable
                        + " WHERE _id=new.item_rowid;" + "END");
        // RAISE(IGNORE) silently drops a new command 0 when one already exists for the same
        // folder_id. A NULL folder_id never compares equal, so such rows are never dropped.
        db.execSQL("CREATE TRIGGER commandsBeforeInsert BEFORE INSERT ON commands " +
                "BEGIN " +
                "SELECT RAISE(IGNORE) WHERE EXISTS (SELECT * FROM commands  WHERE command=0 AND " +
                "new.command=0 AND folder_id=new.folder_id);" +
                "END");
        // Each dirty insert queues command 0 with this kind and the item's folder_id. Together
        // with commandsBeforeInsert, three dirty inserts into folder "5" leave a single (0, kind,
        // "5") row.
        db.execSQL("CREATE TRIGGER addRequest " +
                "AFTER INSERT ON " + itemsTable + " " +
                "WHEN new.sync_dirty = 1 " +
                "BEGIN INSERT INTO commands (" +
                "command" +
                ", " + "folder_kind" +
                ", " + "folder_id" + ") " +
                "SELECT " + "0" + ", " + folderKind +
                ", folder_id FROM " + itemsTable + " WHERE _id=new._id;" +
                "END;");
        // Mail items (folder kind 2) get no update trigger
        if (folderKind != 2) {
            // Queues command 200 with the item's row id for each dirty update of an item that
            // already has a server item_id. Unlike command 0, these rows are not deduplicated.
            db.execSQL("CREATE TRIGGER updateRequest " +
                    "AFTER UPDATE ON " + itemsTable + " " +
                    "WHEN new.sync_dirty = 1 AND new.item_id IS NOT NULL " +
                    "BEGIN INSERT INTO commands (" +
                    "command" + ", " +
                    "folder_kind" + ", " +
                    "folder_id" + ", " +
                    "item_rowid" + ") " +
                    "VALUES (" + "200" + ", " + folderKind +
                    ", new.folder_id, new._id);" +
                    "END;");
        }
        // Keeps folder_rowid in step when an item's folder_id changes. If no folder has the new
        // folder_id, the subquery yields NULL and folder_rowid becomes NULL, with no -1 fallback
        // as in insertFolderId.
        db.execSQL("CREATE TRIGGER updateFolderId " +
                "AFTER UPDATE OF folder_id " +
                "ON " + itemsTable + " " +
                "WHEN old.folder_id <> new.folder_id  " +
                "BEGIN " +
                "UPDATE " + itemsTable + " " +
                "SET folder_rowid=(SELECT _id FROM folders WHERE folder_id =new.folder_id) " +
                "WHERE _id=new._id;" +
                "END");
        // Rows inserted with folder_rowid -1 and a folder_id get the matching folder _id; COALESCE
        // leaves -1 when no folder matches.
        db.execSQL("CREATE TRIGGER insertFolderId " +
                "AFTER INSERT ON " + itemsTable + " " +
                "WHEN new.folder_rowid=-1 AND new.folder_id IS NOT NULL " +
                "BEGIN " +
                "UPDATE " + itemsTable + " " +
                "SET folder_rowid=COALESCE((SELECT _id FROM folders WHERE folder_id=new.folder_id), -1) " +
                "WHERE _id=new._id;" +
                "END");
        // The reverse fill: a row inserted with a positive folder_rowid and no folder_id takes the
        // folder_id of that folder row.
        db.execSQL("CREATE TRIGGER insertFolderRowId " +
                "AFTER INSERT ON " + itemsTable + " " +
                "WHEN new.folder_rowid > 0 AND new.folder_id IS NULL " +
                "BEGIN " +
                "UPDATE " + itemsTable + " " +
                "SET folder_id=(SELECT folder_id FROM folders WHERE _id=new.folder_rowid) " +
                "WHERE _id=new._id;" +
                "END");
    }

    /**
     * Wraps a string in double quotes unless it already starts and ends with one: abc becomes
     * "abc", and "abc" is returned as is. Because . does not match line breaks, a quoted value
     * containing a newline gets wrapped again. Null stays null.
     */
    public static String quoteString(String str) {
        String rs;
        if (str == null) {
            rs = null;
        } else {
            rs = str.matches("^\".*\"$") ? str : '"' + str + '"';
        }
        return rs;
    }

    /**
     * Same "1" test as isServerInitiatedUri, on the BATCH query parameter.
     */
    public static boolean isBatchUri(Uri uri) {
        String param = uri.getQueryParameter("BATCH");
        return "1".equals(param);
    }

    /**
     * True only when the default account's protocol version is EAS 14.0 or later. Any exception
     * thrown while getting the account or its version leaves the result false.
     */
    public static boolean isSupportMailCategory(Context context) {
        boolean supported = false;
        try {
            final Account account = Account.getDefault(context);
            if (account.getProtocolVersion().compareTo(EASVersion.EAS_14_0) >= 0) {
                supported = true;
            }
        } catch (Exception e) {
        }
        return supported;
    }

    /**
     *
     * @param updateItem
     *            If updateItem include "categories", update its
     *            "categories_index", otherwise do nothing.
     */
    public static boolean updateCategoryInfoInValue(Context context, ContentValues updateItem) {
        boolean result = false;
        // do nothing if context or updateItem is null.
        if (context != null && updateItem != null) {
            if (updateItem.containsKey("categories")) {
                final String[] PROJECTION = new String[] {
                        "_id",
                        "category_name"
                };
                final StringBuilder category_index = new StringBuilder();
                final String categorys = updateItem
                        .getAsString("categories");
                String[] list = null;
                // TextUtils.isEmpty covers both null and "", so either skips the split.
                if (!TextUtils.isEmpty(categorys)) {
                    list = categorys.split("\n");
                }

                if (list != null && list.length > 0) {
                    Cursor cursor;
                    // The category table is queried once before the loop, and each name rescans
                    // this same cursor.
                    cursor = context.getContentResolver().query(
                            EasSettings.CategoryInfo.CONTENT_URI, PROJECTION,
                            null, null, null);
                    try {
                        for (int index = 0; index < list.length; index++) {
                            boolean isFind = false;
                            String currentItemName = list[index];
                            // moveToFirst rewinds the cursor for every name, making the lookup a
                            // linear scan per name.
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    String catDbIndex = cursor.getString(cursor
                                            .getColumnIndexOrThrow("_id"));
                                    String catDbName = cursor.getString(cursor
                                            .getColumnIndexOrThrow("category_name"));
                                    if (currentItemName.equals(catDbName)) {
                                        appendCategoryData(category_index,
                                                catDbIndex);
                                        isFind = true;
                                        break;
                                    }
                                } while (cursor.moveToNext());
                            }
                            // Do not find the categoryName in the
                            // category_info.db
                            if (!isFind) {
                                ContentValues cat = new ContentValues();
                                // Generate a color randomly for new
                                // category_info
                                Random rand = new Random();
                                // nextInt(99) already yields 0–98, so the value stays in that
                                // range after abs.
                                int randomColor = Math
                                        .abs(rand
                                                .nextInt(99));
                                cat.put("category_name",
                                        currentItemName);
                                cat.put("category_color",
                                        Integer.valueOf(ColorTables.generateColor(null, randomColor)));
                                Uri uri = context.getContentResolver().insert(
                                        EasSettings.CategoryInfo.CONTENT_URI,
                                        cat);
                                // Appends the returned uri's second path segment where a matched
                                // row's _id would go; a null uri from insert would throw here.
                                appendCategoryData(category_index,
                                        uri.getPathSegments().get(1));
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // category_index is never null, so only the length test decides whether the
                    // index is written.
                    if (category_index != null
                            && category_index.length() != 0) {
                        updateItem.put(
                                "categories_index",
                                category_index.toString());
                        result = true;
                    }
                } else {
                    updateItem.putNull("categories_index");
                }
            }
        }
        return result;
    }

    /**
     * Wrapping each id in angle brackets delimits the tokens, so ids 3 and 12 give "<3><12>"
     * rather than an ambiguous "312". Null arguments are ignored.
     */
    private static void appendCategoryData(StringBuilder dest, String index) {
        if (dest != null && index != null) {
            dest.append("<" + index + ">");
        }
    }

    /**
     * Same "1" test as isServerInitiatedUri, on the timescape query parameter.
     */
    public static boolean isTimescapeUri(Uri uri) {
        String param = uri.getQueryParameter("timescape");
        return "1".equals(param);
    }

    /**
     * Returns the default account's email_address. If the account is not ready or any runtime
     * exception occurs, it returns null instead of throwing.
     */
    public static String getDefaultAccountName(Context context) {
        String accountName = null;
        try {
            accountName = Account.getDefault(context)
                    .getString("email_address");
        } catch (Account.AccountNotReadyException | RuntimeException e) {
            // The account is not ready yet.
        }
        return accountName;
    }
}
