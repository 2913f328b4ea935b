/*
 * Builds and migrates the SQLite schema behind the mail engine through the platform's open-helper
 * lifecycle. When no file exists, onCreate runs createTables to build the current version 30
 * layout. An older file goes to onUpgrade instead. There a switch with no breaks runs each step
 * method from the stored version up to 30, and any other stored version drops everything and
 * rebuilds. Triggers created here keep related rows consistent inside SQLite itself: folder kinds
 * follow accounts, sync days and times follow profiles, and the event log and password history
 * keep only recent rows.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.provision.UpgradeProvisionForSEMC;

/**
 * Package-private open helper. The database is opened lazily, on the first getWritableDatabase or
 * getReadableDatabase call, and that call is when onCreate or onUpgrade runs.
 */
final class EngineDatabase extends SQLiteOpenHelper {
    private static final String TAG = EngineDatabase.class.getSimpleName();

    /**
     * File name passed to SQLiteOpenHelper; the platform stores it in the app's private databases
     * directory.
     */
    public static final String DB_NAME = "engine.db";
    /**
     * Must equal the highest case in onUpgrade plus one, since case 29 is where the chain stops.
     * Raising it means adding a new create step, a new case, and moving the break.
     */
    private static final int DB_VERSION = 30;

    public static final String ENGINE_SETTINGS_TABLE = "engine_settings";
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final String SYNC_PROFILES_TABLE = "sync_profiles";
    public static final String EVENT_LOG_TABLE = "eventlog";
    public static final String SYNC_DAYS_TABLE = "sync_days";
    public static final String SYNC_TIMES_TABLE = "sync_times";
    public static final String FOLDER_KIND_TABLE = "folder_kinds";
    public static final String CATEGORYINFO_TABLE = "category_info";
    public static final String PASSWORD_HISTORY_TABLE = "password_history";
    public static final String UNC_MANAGER_TABLE = "unc_manager";
    
    /**
     * Used by the upgrade steps that touch shared preferences, other database files or the
     * provisioning helper. It is also passed on to ProfileUpdater.
     */
    private final Context mContext;
    
    /**
     * Creates every table, trigger and view of the current schema in one pass. Columns added by
     * later upgrade steps are already part of these statements, so a fresh install never goes
     * through onUpgrade.
     */
    private void createTables(SQLiteDatabase db) {
        // Profile and event tables do not depend on accounts, so they can be created first.
        createProfileTables(db);
        createEventsTables(db);
        
        // accounts
        db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "activated INTEGER DEFAULT 1, "
                   + "account_uuid TEXT NOT NULL UNIQUE,"
                   + "email_address TEXT NOT NULL,"
                   + "user_id TEXT NOT NULL,"
                   + "password TEXT NOT NULL,"
                   + "host TEXT NOT NULL,"
                   + "domain TEXT DEFAULT NULL,"
                   + "use_ssl INTEGER NOT NULL DEFAULT 1,"
                   + "use_sdcard INTEGER NOT NULL DEFAULT 0,"
                   + "mailbox_path TEXT NULL,"
                   + "attachment_path TEXT NULL,"
                   + "protocol_version TEXT NOT NULL,"
                   + "policy_key TEXT,"
                   + "sync_method INTEGER NOT NULL DEFAULT 1,"
                   + "sync_profile_id INTEGER NOT NULL DEFAULT 1,"
                   + "polling_interval INTEGER NOT NULL DEFAULT 1800,"
                   + "ping_interval INTEGER NOT NULL DEFAULT 600,"
                   + "save_in_sent INTEGER NOT NULL DEFAULT 1, "
                   + "ask_read_report INTEGER NOT NULL DEFAULT 0, "

                   + "enable_profile_in_roaming INTEGER NOT NULL DEFAULT 0, "
                   
                   + "attachments_enabled INTEGER NOT NULL DEFAULT 1, "
                   + "max_attachment_size INTEGER NOT NULL DEFAULT 5242880, " //5M
                   + "require_manual_sync_when_roaming INTEGER DEFAULT NULL, "
                   + "max_calendar_age_filter INTEGER NOT NULL DEFAULT 0, "
                   + "max_email_age_filter INTEGER NOT NULL DEFAULT 0, "
                   + "allow_html_email INTEGER NOT NULL DEFAULT 1, "
                   + "max_email_body_truncation_size INTEGER NOT NULL DEFAULT -1, "
                   + "max_email_html_body_truncation_size INTEGER NOT NULL DEFAULT 512000, " // 500K

                   + "notify_new_mail INTEGER NOT NULL DEFAULT 1, "
                   + "vibrate_new_mail INTEGER NOT NULL DEFAULT 1, "
                   + "led_new_mail INTEGER NOT NULL DEFAULT 0, "
                   + "ringtone_uri TEXT NOT NULL DEFAULT " + DatabaseUtils.sqlEscapeString("content://settings/system/notification_sound") + ", "

                   + "provision_lock INTEGER DEFAULT 0," // added from v17
                   + "password_type INTEGER DEFAULT 1," // added from v18
                   + "password_complex_char INTEGER DEFAULT 0," // added from v18
                   + "policy_pass_minlength INTEGER DEFAULT 4," // added from v18
                   + "policy_pass_max_failedAttempts INTEGER DEFAULT 10," // added from v18
                   + "policy_lock_time INTEGER DEFAULT 300, " // added from v18
                    + "policy_encryption_device INTEGER DEFAULT 0, " //added from v20
                    + "policy_encryption_storage INTEGER DEFAULT 0, " //added from v20
                    + "policy_password_recovery INTEGER DEFAULT 0, " //added from v25
                    + "policy_password_history INTEGER DEFAULT 0," //added from v28
                   + "temp_policy_key TEXT , " //added from v18

                   + "server_as_version TEXT , " //added from v19
                   + "policy_pass_expire_time INTEGER DEFAULT 0, " // added from v19
                    + "use_client_cert INTEGER DEFAULT 0, " //added from v24
                    + "always_get_email_with_html INTEGER DEFAULT 0" //added from v28

                   + ");");
        
        // settings
        db.execSQL("CREATE TABLE " + ENGINE_SETTINGS_TABLE + 
                   " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                   "name TEXT NOT NULL UNIQUE, value TEXT NULL);");
        
        // Must run after the accounts table exists, because createFolderKindsTable installs
        // triggers on accounts, and SQLite refuses CREATE TRIGGER on a table that does not exist.
        createFolderKindsTable(db);
        createCategoryInfoTable(db);
        createPasswordHistoryTable(db);
        createUNCManagerTable(db);
    }
    
    /**
     * Removes every table this class creates so that onCreate can start over. Dropping a table in
     * SQLite also drops the triggers attached to it, such as accountsAdd, accountsFkDelete and
     * eventlogs_insert, so they need no separate statements here.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ENGINE_SETTINGS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FOLDER_KIND_TABLE);
        dropProfileTables(db);
        dropEventsTables(db);
        dropCategoryInfoTable(db);
        dropPasswordHistoryTable(db);
        dropUNCManagerTable(db);
    }

    /**
     * Creates the sync profile schema: profiles own weekdays, and weekdays own time ranges. Public
     * and static so that code outside this helper can rebuild just this part.
     */
    public static void createProfileTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SYNC_PROFILES_TABLE + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "display_name TEXT NOT NULL UNIQUE, "
                   + "description TEXT"
                   + ");");
        
        // The UNIQUE pair lets a profile list each weekday_index at most once. A second insert of
        // the same pair fails with a constraint error.
        db.execSQL("CREATE TABLE " + SYNC_DAYS_TABLE + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "sync_profile_id INTEGER NOT NULL REFERENCES sync_profiles(_id), "
                   + "weekday_index INTEGER NOT NULL, "
                   + "UNIQUE (sync_profile_id,weekday_index)"
                   + ");");
        
        // Each row is one begin/end range with its own sync_method, tied to a sync_days row
        // through sync_day_id.
        db.execSQL("CREATE TABLE " + SYNC_TIMES_TABLE + " ("
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "sync_day_id INTEGER NOT NULL REFERENCES sync_days(_id), "
                   + "begin INTEGER NOT NULL, "
                   + "end INTEGER NOT NULL, "
                   + "sync_method INTEGER NOT NULL"
                   + ");");
        
        // Cascades deletes by hand, since the REFERENCES clauses do not delete child rows.
        // Deleting a profile removes its days, and each deleted day in turn fires
        // sync_times_cleanup.
        db.execSQL("CREATE TRIGGER sync_days_cleanup" +
                   " DELETE ON sync_profiles" +
                   " BEGIN " +
                   " DELETE FROM sync_days WHERE sync_profile_id= old._id;" +
                   "END;");

        // Second level of the cascade. It removes the time ranges of any deleted sync_days row,
        // whether the delete came directly or from sync_days_cleanup.
        db.execSQL("CREATE TRIGGER sync_times_cleanup" +
                   " DELETE ON sync_days" +
                   " BEGIN " +
                   " DELETE FROM sync_times WHERE sync_day_id= old._id;" +
                   "END;");

        // Flattens times with their day's profile id and weekday. LEFT JOIN keeps a time row even
        // if its day row is gone, with sync_profile_id and weekday_index as NULL.
        db.execSQL("CREATE VIEW sync_view AS SELECT a.*, b.sync_profile_id AS sync_profile_id, b.weekday_index AS weekday_index" +
                   " FROM " + SYNC_TIMES_TABLE + " a " +
                   " LEFT JOIN " + SYNC_DAYS_TABLE + " b ON a.sync_day_id = b._id");
    }

    /**
     * Drops triggers before tables, and each statement uses IF EXISTS, so it works on a partly
     * built schema.
     */
    public static void dropProfileTables(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS sync_days_cleanup");
        db.execSQL("DROP TRIGGER IF EXISTS sync_times_cleanup");
        db.execSQL("DROP TABLE IF EXISTS " + SYNC_PROFILES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SYNC_DAYS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SYNC_TIMES_TABLE);
        db.execSQL("DROP VIEW IF EXISTS sync_view");
        // Also removes a sync_disabled_folder_kinds table if one exists in the file, even though
        // no method here creates it.
        db.execSQL("DROP TABLE IF EXISTS sync_disabled_folder_kinds");
    }

    /**
     * Event log table plus a trigger that caps it. The date column has no default, so every insert
     * must supply it.
     */
    public static void createEventsTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + EVENT_LOG_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT NOT NULL DEFAULT I, "
                + "tag TEXT NULL, "
                + "msg TEXT NULL, "
                + "date INTEGER NOT NULL "
                + ")");
        
        // Trims by id, not by count. For example, inserting _id 1500 deletes every row with _id at
        // or below 500, leaving ids 501 to 1500, which is 1000 rows. With AUTOINCREMENT, ids never
        // reuse deleted values, so the window moves forward with every insert.
        db.execSQL("CREATE TRIGGER eventlogs_insert" +
                " AFTER INSERT ON " + EVENT_LOG_TABLE + 
                " BEGIN" +
                " DELETE FROM " + EVENT_LOG_TABLE  +
                " WHERE _id <= (new._id - 1000);" + //just keep 1000 latest record.
                 "END");
    }
    
    /**
     * Its trigger goes with it, since SQLite drops a table's triggers together with the table.
     */
    public static void dropEventsTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + EVENT_LOG_TABLE);  
    }
    public static void dropCategoryInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORYINFO_TABLE);
        }
    public static void dropPasswordHistoryTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + PASSWORD_HISTORY_TABLE);
    }

    public static void dropUNCManagerTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + UNC_MANAGER_TABLE);
    }
    /**
     * Only records the context; nothing is opened or created until a database is first requested.
     */
    public EngineDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }
    
    /**
     * Checks if there are updates to apply, and applies them.
     */
    public void checkUpdates() {
        // getWritableDatabase opens the file first and runs onCreate or onUpgrade if needed.
        // ProfileUpdater therefore always works on a version 30 schema.
        ProfileUpdater.checkUpdate(mContext, getWritableDatabase());
    }
    
    /**
     * Initialize the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The platform runs this only when the file has no schema version yet, inside a
        // transaction, so a failure leaves no half-built schema.
        createTables(db);
    }
    
    /**
     * IF NOT EXISTS makes this safe to call from both onCreate and onUpgrade_v22To23, even when
     * the table is already there.
     */
    private void createCategoryInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CATEGORYINFO_TABLE + " ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "category_name TEXT NOT NULL, "
                + "category_color INTEGER NOT NULL "
                + ");");
    }

    /**
     * Both statements use IF NOT EXISTS, so onUpgrade_v27To28 can call this even when onCreate
     * already built the table earlier in the same upgrade chain.
     */
    private void createPasswordHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PASSWORD_HISTORY_TABLE + " ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "set_time INTEGER NOT NULL, "
                + "old_password TEXT NOT NULL "
                + ");");
        // Same sliding window as the event log, with 50 rows. For example, inserting _id 80
        // deletes ids at or below 30, leaving 31 to 80.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS password_history_insert" +
                " AFTER INSERT ON " + PASSWORD_HISTORY_TABLE + 
                " BEGIN" +
                " DELETE FROM " + PASSWORD_HISTORY_TABLE  +
                " WHERE _id <= (new._id - 50);" + //just keep 50 latest record.
                 "END");
    }

    /**
     * Guarded with IF NOT EXISTS so that onUpgrade_v29To30 and onCreate can both call it without a
     * conflict.
     */
    private void createUNCManagerTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS " + UNC_MANAGER_TABLE + " ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "unc_mail_item_id INTEGER NOT NULL, "
                + "unc_is_folder INTEGER DEFAULT 0, "
                + "unc_content_type TEXT,"
                + "unc_displayname TEXT,"
                + "unc_origianl_path TEXT NOT NULL,"
                + "unc_local_path TEXT,"
                + "unc_file_size INTEGER DEFAULT 0,"
                + "unc_local_time INTEGER, "
                + "unc_server_modify_time TEXT, "
                + "unc_server_create_time TEXT, "
                + "unc_download_status INTEGER DEFAULT 0, "
                + "unc_download_fail_code INTEGER DEFAULT 0"
                + ");");
    }
    
    /**
     * Holds per-account settings for each folder_kind. It is created without IF NOT EXISTS, so it
     * must be called only when the table and its two triggers are absent, as in createTables and
     * onUpgrade_v9to10.
     */
    private void createFolderKindsTable(SQLiteDatabase db){

        // UNIQUE (account_id, folder_kind) means each account has at most one row per kind. Any
        // code that inserts a kind must first check that it is absent, as isHaveNote does, or the
        // insert raises a constraint error.
        db.execSQL("CREATE TABLE " + FOLDER_KIND_TABLE + " ( "
                   + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "account_id INTEGER NOT NULL, "
                   + "folder_kind INTEGER NOT NULL, "
                   + "body_type INTEGER NOT NULL DEFAULT 1, "
                   + "filter INTEGER NOT NULL DEFAULT 0, "
                   + "fetch_method INTEGER NOT NULL DEFAULT 0,"
                   + "delete_method INTEGER NOT NULL DEFAULT 0,"
                   + "truncation INTEGER NOT NULL DEFAULT 5,"
                   + "truncation_size INTEGER NOT NULL DEFAULT 10240,"
                   + "conflict INTEGER NOT NULL DEFAULT 0,"
                   + "mime_truncation INTEGER NOT NULL DEFAULT 0,"
                   + "mime_support INTEGER NOT NULL DEFAULT 0,"
                   + "window_size INTGER NOT NULL DEFAULT 50, "
                   + "sync_status INTEGER DEFAULT 0, "
                   + "UNIQUE (account_id, folder_kind), FOREIGN KEY (account_id) REFERENCES accounts (_id) "
                   + ");");
        // Deletes the folder kind rows of a removed account inside SQLite, so callers only need to
        // delete the account row.
        db.execSQL("CREATE TRIGGER accountsFkDelete" +
                   " DELETE ON accounts" +
                   " BEGIN" +
                   " DELETE FROM folder_kinds WHERE account_id = old._id;" +
                   "END;");

        // Every new account gets the default folder kind configuration.
            db.execSQL("CREATE TRIGGER accountsAdd" +
                   " AFTER INSERT ON accounts" +
                       " BEGIN" +
                       " INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                       " VALUES (new._id, 2, 9, 2, 20, 1);" +
                       "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                       " VALUES (new._id, 3, 1, 0, 50, 0);" +
                       "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                       " VALUES (new._id, 4, 1, 4, 50, 0);" +
                       "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                       " VALUES (new._id, 5, 1, 0, 50, 0);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                           " VALUES (new._id, 6, 1, 0, 50, 0);"+
                       "END;");
    }
    
    /**
     * Migrates a version 9 file. The new activated column is NOT NULL DEFAULT 1, so every existing
     * account becomes activated. Each one is then given the five folder_kind rows that the new
     * insert trigger would have added.
     */
    private void onUpgrade_v9to10(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + ACCOUNTS_TABLE + " ADD COLUMN activated INTEGER NOT NULL DEFAULT 1");
        // Removes a stored setting row by name; the per-account activated column added just above
        // now carries that state.
        db.execSQL("DELETE FROM " + ENGINE_SETTINGS_TABLE + " WHERE name='activated_account_id'");
        // The triggers created here fire only on future inserts, so the accounts that already
        // exist are filled in by the loop below.
        createFolderKindsTable(db);
        
        // Pre-fill with the default configuration for all accounts.
        Cursor cursor = db.query(ACCOUNTS_TABLE, new String[] {"_id"}, 
                "activated=1", null, null, null, null);
        // A null cursor or an empty table simply skips the prefill; the table and triggers still
        // exist afterward.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long accountId = cursor.getLong(0);
                        // The ids come from the database as long values, so building the SQL by
                        // concatenation here involves no text input. Each account gets kinds 2
                        // through 6 in that order.
                        db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE + 
                                " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                " VALUES (" + accountId +
                                    ", " + 2 +
                                    ", " + 1 +
                                    ", " + 2 +
                                    ", " + 20 +
                                    ", " + 1 +
                                ")");
                        db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE + 
                                " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                " VALUES (" + accountId +
                                    ", " + 3 +
                                    ", " + 1 +
                                    ", " + 0 +
                                    ", " + 50 +
                                    ", " + 0 +
                                ")");
                        db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE + 
                                " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                " VALUES (" + accountId +
                                    ", " + 4 +
                                    ", " + 1 +
                                    ", " + 4 +
                                    ", " + 50 +
                                    ", " + 0 +
                                ")");
                        db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE + 
                                " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                " VALUES (" + accountId +
                                    ", " + 5 +
                                    ", " + 1 +
                                    ", " + 0 +
                                    ", " + 50 +
                                    ", " + 0 +
                                ")");
                        db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE + 
                                " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                " VALUES (" + accountId +
                                    ", " + 6 +
                                    ", " + 1 +
                                    ", " + 0 +
                                    ", " + 50 +
                                    ", " + 0 +
                                ")");
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds the whole database around a single account. It copies the first account row found,
     * wipes every table and view, recreates the current schema, and inserts the copy back. Because
     * onCreate builds the version 30 layout, the later steps in the fall-through then find their
     * columns and tables already present. Their addColumn calls throw and are caught, and the
     * creates with IF NOT EXISTS do nothing.
     */
    private void onUpgrade_v10To11(SQLiteDatabase db) {
        ContentValues contentValues = null;
        // Only the first row is read. Every field comes through getColumnIndexOrThrow, so a
        // missing column throws IllegalArgumentException and stops the upgrade.
        Cursor cursor = db.query(ACCOUNTS_TABLE, null, null, null, null, null, null);
        String uuid = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The old uuid is kept only to name the separate database file that is deleted
                    // further down.
                    uuid = cursor.getString(cursor.getColumnIndexOrThrow("account_uuid"));
                    contentValues = new ContentValues();
                    contentValues.put("activated", 1);
                    // The copied account gets a fixed uuid in place of its old one.
                    contentValues.put("account_uuid", "mailbox");
                    contentValues.put("email_address", cursor.getString(cursor.getColumnIndexOrThrow("email_address")));
                    contentValues.put("user_id", cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
                    // The stored password is passed through Password.encrypt before being
                    // reinserted. Steps 13 to 14 and 14 to 15 later transform this column again.
                    contentValues.put("password", Password.encrypt(cursor.getString(cursor.getColumnIndexOrThrow("password"))));
                    contentValues.put("host", cursor.getString(cursor.getColumnIndexOrThrow("host")));
                    contentValues.put("domain", cursor.getString(cursor.getColumnIndexOrThrow("domain")));
                    contentValues.put("use_ssl", cursor.getInt(cursor.getColumnIndexOrThrow("use_ssl")));
                    contentValues.put("use_sdcard", cursor.getInt(cursor.getColumnIndexOrThrow("use_sdcard")));
                    contentValues.put("mailbox_path", cursor.getString(cursor.getColumnIndexOrThrow("mailbox_path")));
                    contentValues.put("attachment_path", cursor.getString(cursor.getColumnIndexOrThrow("attachment_path")));
                    contentValues.put("protocol_version",cursor.getString(cursor.getColumnIndexOrThrow("protocol_version")));
                    contentValues.put("policy_key", cursor.getString(cursor.getColumnIndexOrThrow("policy_key")));
                    contentValues.put("sync_method", cursor.getInt(cursor.getColumnIndexOrThrow("sync_method")));
                    contentValues.put("sync_profile_id", cursor.getInt(cursor.getColumnIndexOrThrow("sync_profile_id")));
                    contentValues.put("polling_interval", cursor.getInt(cursor.getColumnIndexOrThrow("polling_interval")));
                    contentValues.put("ping_interval", cursor.getInt(cursor.getColumnIndexOrThrow("ping_interval")));
                    contentValues.put("save_in_sent", cursor.getInt(cursor.getColumnIndexOrThrow("save_in_sent")));
                    contentValues.put("ask_read_report", cursor.getInt(cursor.getColumnIndexOrThrow("ask_read_report")));
                    contentValues.put("notify_new_mail", cursor.getInt(cursor.getColumnIndexOrThrow("notify_new_mail")));
                    contentValues.put("vibrate_new_mail", cursor.getInt(cursor.getColumnIndexOrThrow("vibrate_new_mail")));
                    contentValues.put("ringtone_uri", cursor.getString(cursor.getColumnIndexOrThrow("ringtone_uri")));
                }
            } finally {
                cursor.close();
            }
        }

        // Must come after the cursor is closed, since it removes the tables the cursor read from.
        Utils.dropDatabaseTablesOrViews(db, null);
        Utils.clearSharedPreferences(mContext, null, true);
        // Recreates the full current schema, including the accountsAdd trigger, so the insert
        // below also gets its five folder_kind rows.
        onCreate(db);

        if (uuid != null) {
            // Deletes the file named after the old uuid plus ".db". If no account existed, uuid
            // stays null and nothing is deleted.
            Utils.dropDatabase(mContext, uuid + ".db");
        }
        if (contentValues != null) {
            // Runs only if a row was read. If the table was empty, the new schema starts with no
            // account.
            db.insert(ACCOUNTS_TABLE, null, contentValues);
        }
        Account.nullifyInstance();
        // Called directly with this same db because the upgrade is still in progress. Calling
        // getWritableDatabase here would re-enter the open helper.
        ProfileUpdater.checkUpdate(mContext, db);
    }

    /**
     * Replaces the account insert trigger. DROP must come first because CREATE TRIGGER without IF
     * NOT EXISTS fails on an existing name. This version inserts kinds 2 to 5 only; step 20 to 21
     * later replaces it with the five-kind form.
     */
    private void onUpgrade_v11To12(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS accountsAdd");
        db.execSQL("CREATE TRIGGER accountsAdd" +
                " AFTER INSERT ON accounts" +
                    " BEGIN" +
                    " INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 2, 9, 2, 20, 1);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 3, 1, 0, 50, 0);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 4, 1, 4, 50, 0);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 5, 1, 0, 50, 0);" +
                    "END;");
    }
    
    /**
     * Adds eight account columns in one try block. If one ALTER fails, for instance because the
     * column already exists after step 10 to 11, the rest of the block is skipped and the error is
     * only logged.
     */
    private void onUpgrade_v12To13(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "attachments_enabled INTEGER NOT NULL DEFAULT 1");
            addColumn(db, ACCOUNTS_TABLE, "max_attachment_size INTEGER NOT NULL DEFAULT 5242880");
            addColumn(db, ACCOUNTS_TABLE, "require_manual_sync_when_roaming INTEGER DEFAULT NULL");
            addColumn(db, ACCOUNTS_TABLE, "max_calendar_age_filter INTEGER NOT NULL DEFAULT 0");
            addColumn(db, ACCOUNTS_TABLE, "max_email_age_filter INTEGER NOT NULL DEFAULT 0");
            addColumn(db, ACCOUNTS_TABLE, "allow_html_email INTEGER NOT NULL DEFAULT 1");
            addColumn(db, ACCOUNTS_TABLE, "max_email_body_truncation_size INTEGER NOT NULL DEFAULT -1");
            addColumn(db, ACCOUNTS_TABLE, "max_email_html_body_truncation_size INTEGER NOT NULL DEFAULT 512000"); // 500K
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    }
    
    /**
     * Reads the first account row, passes its password through Password.decrypt, and writes the
     * result back.
     */
    private void onUpgrade_v13To14(SQLiteDatabase db) {
        Cursor cursor = db.query(ACCOUNTS_TABLE, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    
                    contentValues.put("password", 
                            Password.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("password"))));
                    
                    // The update has no where clause, so it applies to every row of accounts.
                    // After step 10 to 11 that table holds at most one row.
                    db.update(ACCOUNTS_TABLE, contentValues, null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as the step above, this time passing the password through Password.encode.
     */
    private void onUpgrade_v14To15(SQLiteDatabase db) {
        Cursor cursor = db.query(ACCOUNTS_TABLE, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    
                    contentValues.put("password", 
                            Password.encode(cursor.getString(cursor.getColumnIndexOrThrow("password"))));
                    
                    db.update(ACCOUNTS_TABLE, contentValues, null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A single column in its own try block, so its failure is logged and the upgrade chain goes
     * on.
     */
    private void onUpgrade_v15To16(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "led_new_mail INTEGER NOT NULL DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    }
    
    /**
     * Adds provision_lock. It then resets three mail limits when the first account row matches any
     * of the trigger values below.
     */
    private void onUpgrade_v16To17(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "provision_lock INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
            
        // Reads every column of accounts; only the first row is examined.
        Cursor cursor = db.query(ACCOUNTS_TABLE, null, "", null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    int max_age_filter = cursor.getInt(cursor.getColumnIndexOrThrow("max_email_age_filter"));
                    int max_body_truncation_size = cursor.getInt(cursor.getColumnIndexOrThrow("max_email_body_truncation_size"));
                    int max_html_truncation_size = cursor.getInt(cursor.getColumnIndexOrThrow("max_email_html_body_truncation_size"));
                    // For example, a row with max_email_age_filter 5 matches. All rows are then
                    // set to filter 0, body truncation -1 and HTML truncation 512000 (500 × 1024).
                    // A row already holding 512000 for HTML also matches, and the three values are
                    // written again.
                    if (max_age_filter == 5 || max_body_truncation_size == 5 || max_html_truncation_size == 512000) {
                        contentValues.put("max_email_age_filter", 0);
                        contentValues.put("max_email_body_truncation_size", -1);
                        contentValues.put("max_email_html_body_truncation_size", 512000); // 500K
                        db.update(ACCOUNTS_TABLE, contentValues, null, null);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }
    
    /**
     * Adds the password policy columns, each with its default. This step runs in a single try
     * block, so one failure skips the columns after it.
     */
    private void onUpgrade_v17To18(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "password_type INTEGER DEFAULT 1");
            addColumn(db, ACCOUNTS_TABLE, "password_complex_char INTEGER DEFAULT 0");
            addColumn(db, ACCOUNTS_TABLE, "policy_pass_minlength INTEGER DEFAULT 4");
            addColumn(db, ACCOUNTS_TABLE, "policy_pass_max_failedAttempts INTEGER DEFAULT 10");
            addColumn(db, ACCOUNTS_TABLE, "policy_lock_time INTEGER DEFAULT 300");
            addColumn(db, ACCOUNTS_TABLE, "temp_policy_key TEXT ");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    }

    /**
     * Adds the server version text column and the password expiry column.
     */
    private void onUpgrade_v18To19(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "server_as_version TEXT ");
            addColumn(db, ACCOUNTS_TABLE, "policy_pass_expire_time INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    }
    
    /**
     * Adds the two encryption policy flags, both defaulting to 0.
     */
    private void onUpgrade_v19To20(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "policy_encryption_device INTEGER DEFAULT 0");
            addColumn(db, ACCOUNTS_TABLE, "policy_encryption_storage INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    }
    
    /**
     * Reinstalls the account insert trigger so that new accounts get kind 6 as well as kinds 2 to
     * 5. Accounts created under the previous trigger lack that row, so the loop below backfills
     * it.
     */
    private void onUpgrade_v20To21(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS accountsAdd");
        db.execSQL("CREATE TRIGGER accountsAdd" +
                " AFTER INSERT ON accounts" +
                    " BEGIN" +
                    " INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 2, 9, 2, 20, 1);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 3, 1, 0, 50, 0);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 4, 1, 4, 50, 0);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 5, 1, 0, 50, 0);" +
                    "INSERT INTO folder_kinds (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                    " VALUES (new._id, 6, 1, 0, 50, 0);" +
                    "END;");
        // Only activated accounts are backfilled; accounts with activated=0 are left as they are.
        Cursor cursor = db.query(ACCOUNTS_TABLE, new String[]{"_id"},
                "activated=1", null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long accountId = cursor.getLong(0);
                        // The check avoids breaking the UNIQUE (account_id, folder_kind)
                        // constraint for accounts that already have kind 6.
                        if (!isHaveNote(db, accountId)) {
                            db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE +
                                    " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                    " VALUES (" + accountId +
                                    ", " + 6 +
                                    ", " + 1 +
                                    ", " + 0 +
                                    ", " + 50 +
                                    ", " + 0 +
                                    ")");
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns true when folder_kinds already has a row with folder_kind 6 for the given account.
     * The where text is built from an int and a long, so no quoting is needed.
     */
    private boolean isHaveNote(SQLiteDatabase db, long id) {
        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append("folder_kind").append("=").append(6)
                .append(" AND ").append("account_id")
                .append(" = ").append(id);
        // Selects only _id, because the method only needs to know whether at least one row exists.
        Cursor cursor = db.query(FOLDER_KIND_TABLE, new String[]{"_id"}, whereBuffer.toString(), null, null,
                null, null);
        if (cursor != null) {
            try {
                // The finally block still closes the cursor when this returns true.
                if (cursor.moveToFirst()) {
                    return true;
                }

            } finally {
                cursor.close();
            }
        }
        return false;

    }
    /**
     * Runs the same kind 6 backfill as step 20 to 21 again. Because isHaveNote guards each insert,
     * running it twice adds nothing for accounts that are already covered.
     */
    private void onUpgrade_v21To22(SQLiteDatabase db) {
        Cursor cursor = db.query(ACCOUNTS_TABLE, new String[]{"_id"},
                "activated=1", null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long accountId = cursor.getLong(0);
                        if (!isHaveNote(db, accountId)) {
                            db.execSQL("INSERT INTO " + FOLDER_KIND_TABLE +
                                    " (account_id, folder_kind, body_type, filter, window_size, sync_status)" +
                                    " VALUES (" + accountId +
                                    ", " + 6 +
                                    ", " + 1 +
                                    ", " + 0 +
                                    ", " + 50 +
                                    ", " + 0 +
                                    ")");
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Creates the category table; the IF NOT EXISTS in the helper makes this a no-op when onCreate
     * already built it.
     */
    private void onUpgrade_v22To23(SQLiteDatabase db){
        createCategoryInfoTable(db);

    }

    /**
     * Adds use_client_cert, defaulting to 0 for existing accounts.
     */
    private void onUpgrade_v23To24(SQLiteDatabase db){
        try {
            addColumn(db, ACCOUNTS_TABLE, "use_client_cert INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    
    }

    /**
     * Adds policy_password_recovery, defaulting to 0.
     */
    private void onUpgrade_v24To25(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "policy_password_recovery INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
    }
    
    /**
     * Changes no table. It rewrites one value in the private (mode 0) key manager preferences,
     * passing it through Password.encode.
     */
    private void onUpgrade_v25To26(SQLiteDatabase db) {
        final SharedPreferences keyManagerPrefs = mContext.getSharedPreferences("PREF_KEYMANAGER",
                0);
        SharedPreferences.Editor editor = keyManagerPrefs.edit();
        String keystoreKey = keyManagerPrefs.getString("KEY_PASSWORD", "");
        // A missing key and an empty value are both written back unchanged.
        if (!TextUtils.isEmpty(keystoreKey)) {
            keystoreKey = Password.encode(keystoreKey);
        }
        editor.putString("KEY_PASSWORD", keystoreKey);
        // commit writes synchronously, so the new value is on disk before the upgrade moves on.
        editor.commit();
    }
    
    /**
     * Delegates to the provisioning helper. Any exception is printed and swallowed, so the rest of
     * the upgrade chain still runs.
     */
    private void onUpgrade_v26To27(SQLiteDatabase db) {
        try {
            UpgradeProvisionForSEMC settings = new UpgradeProvisionForSEMC(mContext);
            settings.resetInactiveTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * ALTER TABLE ADD COLUMN throws SQLException when the column already exists. Every caller
     * wraps it in try/catch for that reason. SQLite also requires a non-null default for a NOT
     * NULL column added this way, which each definition passed in provides.
     */
    private void addColumn(SQLiteDatabase db, String table, String syntax) {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + syntax);
    }
    
    /**
     * Each column has its own try block, so an existing always_get_email_with_html does not stop
     * policy_password_history from being added.
     */
    private void onUpgrade_v27To28(SQLiteDatabase db) {
        try {
            addColumn(db, ACCOUNTS_TABLE, "always_get_email_with_html INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
        
        try {
            addColumn(db, ACCOUNTS_TABLE, "policy_password_history INTEGER DEFAULT 0");
        } catch (Exception e) {
            Log.e(TAG, "occurred an error during upgrade account table.");
        }
        
        // Adds the password history table and its 50-row trigger, or leaves them as they are if
        // present.
        createPasswordHistoryTable(db);
    }
    
    /**
     * Drops and recreates the event log trimming trigger. DROP comes first because this CREATE
     * TRIGGER has no IF NOT EXISTS and would fail on an existing trigger.
     */
    private void onUpgrade_v28To29(SQLiteDatabase db){
        db.execSQL("DROP TRIGGER IF EXISTS eventlogs_insert");
        db.execSQL("CREATE TRIGGER eventlogs_insert" +
                " AFTER INSERT ON " + EVENT_LOG_TABLE +
                " BEGIN" +
                " DELETE FROM " + EVENT_LOG_TABLE  +
                " WHERE _id <= (new._id - 1000);" + //just keep 1000 latest record.
                "END");
    }

    /**
     * Adds the table for tracked remote files and their download state.
     */
    private void onUpgrade_v29To30(SQLiteDatabase db){
        createUNCManagerTable(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break, so control starts at the stored version and falls through every
        // later case. For example, oldVersion 27 runs v27To28, v28To29 and v29To30, then stops at
        // the break.
        switch (oldVersion) {
            case 9: {
                // Version 9 is the oldest layout with a migration path; any older version goes to
                // the default branch.
                onUpgrade_v9to10(db);
            }
            case 10: {
                onUpgrade_v10To11(db);
            }
            case 11: {
                onUpgrade_v11To12(db);
            }
            case 12: {
                onUpgrade_v12To13(db);
            }
            case 13: {
                onUpgrade_v13To14(db);
            }
            case 14: {
                onUpgrade_v14To15(db);
            }
            case 15: {
                onUpgrade_v15To16(db);
            }
            case 16: {
                onUpgrade_v16To17(db);
            }
            case 17: {
                onUpgrade_v17To18(db);
            }
            case 18: {
                onUpgrade_v18To19(db);
            }
            case 19: {
                onUpgrade_v19To20(db);   
            }
            case 20: {
                onUpgrade_v20To21(db);
            }
            case 21: {
                onUpgrade_v21To22(db);
            }

            case 22: {
                onUpgrade_v22To23(db);
            }

            case 23: {
                onUpgrade_v23To24(db);
            }

            case 24: {
                onUpgrade_v24To25(db);
            }
            case 25: {
                onUpgrade_v25To26(db);
            }
            
            case 26: {
                onUpgrade_v26To27(db);
            }
            
            case 27: {
                onUpgrade_v27To28(db);
            }
            
            case 28: {
                onUpgrade_v28To29(db);
            }
            
            case 29: {
                onUpgrade_v29To30(db);
                // Stops the fall-through so that an upgraded database is not also dropped by the
                // default branch below.
                break;
            }
            
            // Reached for any stored version without a case, such as below 9. All data is
            // discarded and the current schema is built from scratch.
            default: {
                dropTables(db);
                onCreate(db);
            }
        }
    }
}
