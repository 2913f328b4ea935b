/*
 * Stores tasks, their folders and queued sync commands in a SQLite database, exposes them through
 * content URIs, and plans task reminder alarms. Writes on task URIs run in one of two modes,
 * picked by EasUtils.isServerInitiatedUri. Server-initiated writes change rows directly. Client
 * writes set sync_dirty, or queue delete commands, and then broadcast COMMAND_QUEUED. Task inserts
 * and updates first turn reminder_time into reminder_time_millis. Client changes then start a
 * background thread that reads the reminder columns, sets an AlarmManager broadcast for each due
 * reminder, and sets one follow-up check alarm.
 */
package com.rentebex.sonyericsson.mail.providers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.helper.EasTasksReceiver;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksAlertReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * query, update, delete and getType throw IllegalArgumentException for match codes they do not
 * handle. insert turns an unhandled URI into an SQLException, because insertInternal then returns
 * null.
 */
public final class EasTasksProvider extends ContentProvider {
    static final String TAG = EasTasksProvider.class.getSimpleName();
    private static final boolean ENABLE_LOG = false;

    /**
     * Passed to DbHelper. onUpgrade brings stored versions 1 to 4 up to this value, and a new
     * database is built directly at it.
     */
    private static final int DB_VERSION = 5;

    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_tasks";

    public static final String EAS_TASKS_TABLE = "tasks";

    /**
     * Match codes for sUriMatcher. They only need to be distinct from each other and from -1,
     * which the matcher returns when no pattern fits.
     */
    private static final int COMMANDS_BASE = 10;
    private static final int COMMANDS = COMMANDS_BASE + 1;

    private static final int FOLDERS_BASE = 100;
    private static final int FOLDERS = FOLDERS_BASE + 1;
    private static final int FOLDERS_ID = FOLDERS_BASE + 2;

    private static final int TASKS_BASE = 200;
    private static final int TASKS = TASKS_BASE + 1;
    private static final int TASKS_ID = TASKS_BASE + 3;
    private static final int TASKS_WIDGET_ID = TASKS_BASE + 4;
    private static final int TASKS_SCHEDULE_ALARM_REMOVE = TASKS_BASE + 5;
    private static final int TASKS_LAUNCHER_WIDGET_ID = TASKS_BASE + 6;

    /**
     * One formatter shared by every caller. reminderToSet locks on it because SimpleDateFormat
     * keeps parse state between calls. The trailing Z in the pattern is a literal, so the zone
     * comes from the GMT setting in the static block.
     */
    private static SimpleDateFormat mTaskDateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * -1 is the code match() returns for unregistered URIs, which sends them to the default
     * branches.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);

    // Register the supported URIs and parse task dates as GMT
    static {
        sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/#", FOLDERS_ID);
        sUriMatcher.addURI(AUTHORITY, "commands", COMMANDS);
        sUriMatcher.addURI(AUTHORITY, "tasks", TASKS);
        sUriMatcher.addURI(AUTHORITY, "tasks/#", TASKS_ID);
        // These literal segments cannot collide with "tasks/#", because # only matches digits.
        sUriMatcher.addURI(AUTHORITY, "tasks/widget", TASKS_WIDGET_ID);
        sUriMatcher.addURI(AUTHORITY, "tasks/schedule_alarm_remove", TASKS_SCHEDULE_ALARM_REMOVE);
        sUriMatcher.addURI(AUTHORITY, "tasks/tasks_widget", TASKS_LAUNCHER_WIDGET_ID);
        mTaskDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Created in onCreate. Every query, insert, update, delete and alarm pass reads the database
     * through this helper.
     */
    private SQLiteOpenHelper mInternalDbHelper;

    /**
     * Lock taken by getAlarmManager around its system service lookup.
     */
    private final Object mAlarmLock = new Object();
    /**
     * Two hours, 120 * 60,000 = 7,200,000 ms. The reminder window starts this far before now, so
     * reminders that have just passed are still found.
     */
    private static final long SCHEDULE_ALARM_SLACK = 120 * (60 * 1000L);

    /**
     * Registered with the context in onCreate for time, timezone, boot, storage-ok and
     * ITEM_CHANGES_OCCURRED broadcasts.
     */
    public EasTasksReceiver mIntentReceiver = new EasTasksReceiver();

    /**
     * Opens tasks.db, creates the tasks table plus the shared objects from
     * EasUtils.createEasCommonObjects, and migrates older schemas.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(final Context context, final String name,
                final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates all database objects.
         *
         * @param db Database object.
         */
        private void createAllObjects(final SQLiteDatabase db) {
            // Create tasks table
            db.execSQL("CREATE TABLE " + EAS_TASKS_TABLE + " ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "folder_rowid INTEGER NOT NULL DEFAULT -1, "
                    + "folder_id TEXT NULL, "
                    + "item_id TEXT, "
                    + "categories TEXT DEFAULT NULL, "
                    + "categories_index TEXT DEFAULT NULL, "
                    + "sync_dirty INTEGER DEFAULT 0, "
                    + "body TEXT, "
                    + "body_truncated INTEGER DEFAULT 1, "
                    + "body_type INTEGER DEFAULT 1, "
                    + "estimated_size INTEGER, "
                    + "native_body_type INTEGER DEFAULT 1, "
                    + "complete INTEGER DEFAULT 0, "
                    + "date_completed TEXT, "
                    + "due_date TEXT, "
                    + "importance INTEGER DEFAULT 1, "
                    + "recurrence_type INTEGER, "
                    + "recurrence_occurrences INTEGER, "
                    + "recurrence_interval INTEGER, "
                    + "recurrence_day_of_week INTEGER, "
                    + "recurrence_day_of_month INTEGER, "
                    + "recurrence_week_of_month INTEGER, "
                    + "recurrence_month_of_year INTEGER, "
                    + "recurrence_start TEXT, "
                    + "recurrence_until TEXT, "
                    + "recurrence_regenerate INTEGER DEFAULT 0, "
                    + "recurrence_dead_occur INTEGER DEFAULT 0, "
                    + "reminder_set INTEGER DEFAULT 0, "
                    + "reminder_time TEXT, "
                    + "rtf BLOB, "
                    + "sensitivity INTEGER DEFAULT 0, "
                    + "start_date TEXT , "
                    + "subject TEXT, "
                    + "utc_due_date TEXT, "
                    + "utc_start_date TEXT, "
                    + "reminder_time_millis INTEGER DEFAULT 0, "
                    + "reminder_state INTEGER DEFAULT 0, "
                    + "FOREIGN KEY (folder_id) REFERENCES folders (folder_id) , "
                    + "UNIQUE (folder_id,item_id)"
                    + ");"
                    );

            // Create common EAS objects
            EasUtils.createEasCommonObjects(db, 5,
                    EAS_TASKS_TABLE);
        }

        /**
         * A fresh database already has the reminder and categories columns, so no upgrade step
         * runs.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            createAllObjects(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db,
                final int oldVersion, final int newVersion) {
            // The cases fall through, so each old version runs every later step. Version 1 runs
            // the v2, v4, reminder and category steps. Version 3 runs only the reminder and
            // category steps. Version 4 runs only the category step.
            switch (oldVersion) {
                case 1:
                    // Version 1 to latest
                    // v2 update
                    EasUtils.upgradeEasCommonObject_v2(db);
                    db.setVersion(5);
                case 2:
                    // v4 update
                    EasUtils.upgradeEasCommonObject_v4(db, EAS_TASKS_TABLE);
                    db.setVersion(5);
                case 3:
                    // Add the reminder columns; failures are ignored.
                    try {
                        upgradeReminderField(db);
                    } catch (RuntimeException exp) {
                    }
                    db.setVersion(5);
                case 4:
                    // Add categories support
                    try {
                        // Adds category support to the tasks table. Like the reminder step, an
                        // error here is only printed and the upgrade continues.
                        EasUtils.upgradeForCategory(db,EAS_TASKS_TABLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.setVersion(5);
                default:
                    break;
            }
        }
        
        /**
         * Adds reminder_time_millis and reminder_state to a tasks table that was created before
         * they existed. Existing rows get 0 in both, which makeNextAlarmQuery treats as an unfired
         * reminder state.
         */
        public void upgradeReminderField(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + EAS_TASKS_TABLE + " ADD COLUMN " +
                        "reminder_time_millis" + " INTEGER DEFAULT 0"
                    );
            db.execSQL("ALTER TABLE " + EAS_TASKS_TABLE + " ADD COLUMN " +
                        "reminder_state" + " INTEGER DEFAULT 0"
                    );
        }

    }

     /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Only builds the helper. The file is opened later, on the first getReadableDatabase or
        // getWritableDatabase call.
        mInternalDbHelper = new DbHelper(getContext(), "tasks.db",
                null, DB_VERSION);
                
        // Initialize our broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED");
        
        // The receiver stays registered for as long as the provider process runs.
        getContext().registerReceiver(mIntentReceiver, filter);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        String type;
        int match = sUriMatcher.match(uri);
        // Widget URIs report the same dir type as the tasks list. schedule_alarm_remove has no
        // type and reaches the default branch.
        switch (match) {
            case COMMANDS:
                type = "vnd.android.cursor.dir/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.commands";
                break;
            case FOLDERS:
                type = "vnd.android.cursor.dir/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.folders";
                break;
            case FOLDERS_ID:
                type = "vnd.android.cursor.item/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.folders";
                break;
            case TASKS:
                type = "vnd.android.cursor.dir/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.tasks";
                break;
            case TASKS_ID:
                type = "vnd.android.cursor.item/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.tasks";
                break;
            case TASKS_WIDGET_ID:
                type = "vnd.android.cursor.dir/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.tasks";
                break;
            case TASKS_LAUNCHER_WIDGET_ID:
                type = "vnd.android.cursor.dir/" +
                "vnd.com.rentebex.sonyericsson.mail.providers." +
                "eas_tasks.tasks";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[],
     * java.lang.String,
     * java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection,
            String selection,
            final String[] selectionArgs, final String sortOrder) {

        Cursor c = null;

        // The tasks/widget branch may replace orderBy, and it replaces the caller's selection with
        // one built from preferences.
        String orderBy = sortOrder;
        String groupBy = null;
        String limit = null;
        String table = null;

        SQLiteDatabase db = mInternalDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int match = sUriMatcher.match(uri);

        switch (match) {
            case COMMANDS:
                table = "commands";
                qb.setTables(table);
                break;
            case FOLDERS:
                table = "folders";
                qb.setTables(table);
                break;
            case FOLDERS_ID:
                table = "folders";
                qb.setTables(table);
                // The path segment is digits, guaranteed by the # pattern. SQLiteQueryBuilder
                // combines this WHERE part with the caller's selection using AND.
                qb.appendWhere(BaseColumns._ID + "="
                        + uri.getPathSegments().get(1));
                break;
            case TASKS:
                table = EAS_TASKS_TABLE;
                qb.setTables(table);
                break;
            case TASKS_ID:
                table = EAS_TASKS_TABLE;
                qb.setTables(table);
                qb.appendWhere(BaseColumns._ID + "="
                        + uri.getPathSegments().get(1));
                break;
            case TASKS_WIDGET_ID:
                {
                    Context context = getContext();
                    if (null != context) {
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        Resources resources = context.getResources();
                        // The caller's selection is discarded here. The widget filter comes only
                        // from the stored preferences. If the context is null, the caller's
                        // selection and sort order are kept.
                        selection = getSelectionForWidgetFilter(prefs,
                                resources);
                        orderBy = getOrderForWidgetFilter(prefs, resources);
                    }
                    // The widget list is capped at 50 rows.
                    limit = "50";
                    table = EAS_TASKS_TABLE;
                    qb.setTables(table);
                }
                break;
            case TASKS_LAUNCHER_WIDGET_ID:
                {
                    // The caller's selection is not a WHERE clause here. It is used as the
                    // contents of the folder IN list, and selectionArgs and projection are not
                    // used.
                    String sqlQuery = makeLauncherWidgetCountQuery(selection);
                    
                    if(db != null) {
                        try {
                            c = db.rawQuery(sqlQuery, null);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Returns a single count(*) row, with no notification URI. It returns null if
                    // the raw query throws.
                    return c;
                }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (db != null) {
            try {
                c = qb.query(db, projection, selection, selectionArgs, groupBy,
                         null, orderBy, limit);
                if (c != null) {
                    // Lets the returned cursor see notifyChange calls for this URI from insert,
                    // update and delete.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } catch (Exception ex) {
                // Any query error is printed and the caller gets a null cursor instead of an
                // exception.
                ex.printStackTrace();
            }
        }

        return c;
    }

    /**
     * Counts overdue open tasks. These are tasks that have a due date before today's midnight, are
     * not complete, and belong to the given folders. For example, a folderSelection of "1,2"
     * yields "folder_rowid IN (1,2)".
     */
    private static String makeLauncherWidgetCountQuery(String folderSelection) {
        StringBuffer buff = new StringBuffer();
        buff.append("SELECT count(*) from ");
        buff.append(EAS_TASKS_TABLE);
        
        buff.append(" WHERE ");
        // SQLite's datetime('now', 'start of day') is today's midnight in UTC. utc_due_date is
        // compared to it as text.
        buff.append("utc_due_date" + " < datetime('now', 'start of day')");
        buff.append(" AND ");
        buff.append("complete" + "=0");
        buff.append(" AND ");
        // folderSelection is pasted into the SQL unchanged, inside parentheses.
        buff.append("folder_rowid" + " IN "  + " (" + folderSelection + ")");
        buff.append(" AND ");
        buff.append("utc_due_date" + " IS NOT NULL ");
        
        return buff.toString();
    }
    
    /**
     * Ignores both arguments. It sorts by UTC due date and then by subject, using the LOCALIZED
     * collation.
     */
    private String getOrderForWidgetFilter(SharedPreferences prefs, Resources resources) {
        // The orderBy parameter is always hard-coded right now.
        String orderBy = "utc_due_date" + " ASC, " +
                         "subject" + " COLLATE LOCALIZED ASC";
        return orderBy;
    }

    /**
     * Builds the widget WHERE clause from two preferences: a completion filter and a category
     * filter. It returns null when neither applies.
     */
    private String getSelectionForWidgetFilter(SharedPreferences prefs,
            Resources resources) {
        String selection = null;
        String[] filterArray = resources.getStringArray(R.array.task_filters);
        // The stored option is an index into R.array.task_filters, and index 0 is the default.
        String filter = filterArray[prefs.getInt(
                "widget_tasks_filter_option", 0)];
        // The entries are compared by string value. Index 1 selects completed tasks, index 2
        // selects open ones, and any other entry adds no completion condition.
        if (filter.equals(filterArray[1])) {
            selection = "complete" + "=1";
        } else if (filter.equals(filterArray[2])) {
            selection = "complete" + "=0";
        }

        String categories = prefs.getString(
                "widget_tasks_category_option", null);

        String newselection = UiUtils.getCategoryFilterSelection(categories);
        if (!TextUtils.isEmpty(newselection)) {
            if (TextUtils.isEmpty(selection)) {
                selection = newselection;
            } else {
                // For example, index 2 together with a category clause C gives "complete=0 AND C".
                selection += " AND " + newselection;
            }
        }

        return selection;
    }

    /**
     * Does the insert without notifying observers. insert and bulkInsert send notifications
     * themselves. It returns null when nothing was stored, such as for an unmatched URI or a
     * failed folder insert.
     */
    private Uri insertInternal(final Uri uri, final ContentValues values2) {

        Uri insertedUri = null;
        String table = null;

        ContentValues values;
        // A null argument becomes an empty ContentValues, so the branches below can read from and
        // add to it.
        if (values2 != null) {
            values = values2;
        } else {
            values = new ContentValues();
        }

        // The folder kind sent with COMMAND_QUEUED. The update and delete paths use the same
        // literal 5.
        int insertedFolderKind = 5;

        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();

        int match = sUriMatcher.match(uri);

        long newId = -1;

        switch (match) {
            case COMMANDS:
                if (values != null) {
                    // getAsInteger is unboxed here, so a "command" key must be present.
                    switch (values.getAsInteger("command")) {
                        // Command 400 is never written to the table. The caller still gets the
                        // commands URI, so insert reports success.
                        case 400:
                            insertedUri = EasTasks.Commands.CONTENT_URI;
                            break;
        
                        default:
                            table = "commands";
                            // Other commands are stored. insertedUri is set whatever the row id
                            // is, so the id is not appended.
                            newId = db.insert(table, null, values);
                            insertedUri = EasTasks.Commands.CONTENT_URI;
                            break;
                    }
                    
                } else {
                    insertedUri = EasTasks.Commands.CONTENT_URI;
                }
                break;
            case FOLDERS:
                table = "folders";
                newId = db.insert(table, null, values);
                break;
            case TASKS:
                {
                    // Runs before the insert so the row is stored with reminder_time_millis filled
                    // in and reminder_state reset.
                    reminderToSet(values);
                    EasUtils.updateCategoryInfoInValue(getContext(), values);
    
                    // Server-initiated inserts store the row as received. They send no broadcast
                    // and do not reschedule alarms.
                    if (EasUtils.isServerInitiatedUri(uri)) {
                        table = EAS_TASKS_TABLE;
                        newId = db.insert(table, null, values);
                    } else {
                        table = EAS_TASKS_TABLE;
                        // Client inserts are marked dirty so the sync side sends them to the
                        // server.
                        values.put("sync_dirty", 1);
                        newId = db.insert(table, null, values);
    
                        // Send a broadcast intent to let the sync service
                        // know that it has work to do
                        
                        Intent i = new Intent();
                        i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        i.putExtra("FolderKind", insertedFolderKind);
                        getContext().sendBroadcast(i);
                        
                        // Replans reminders on a background thread, which may finish after this
                        // insert returns.
                        scheduleNextAlarm();
                    }
                    
                }
                break;
            default:
                break;
        }

        // The row id is appended only when a branch has not already set a URI and db.insert did
        // not return -1. For example, tasks plus id 12 gives tasks/12.
        if (newId > 0 && insertedUri == null) {
            
            insertedUri = ContentUris.withAppendedId(uri, newId);
        }

        return insertedUri;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#bulkInsert(android.net.Uri,
     * android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        int count = 0;
        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
        if (db != null && values != null) {
            // All rows go through one transaction on the helper's database, so they are committed
            // together. An exception rolls them all back, because setTransactionSuccessful is then
            // skipped.
            db.beginTransaction();
            try {
                final int len = values.length;
                for (int i = 0; i < len; ++i) {
                    if (insertInternal(uri, values[i]) != null) {
                        count++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Sends one change notification for the whole batch, not one per row, and none when
        // nothing was inserted.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        Uri insertedUri = insertInternal(uri, initialValues);

        // Turns insertInternal's null result into an SQLException. This covers unknown URIs and
        // failed inserts.
        if (insertedUri == null) {
            Log.e(TAG, initialValues.toString());
            throw new SQLException("Failed to insert row into: " + uri);
        }

        // Notify any observers
        getContext().getContentResolver().notifyChange(insertedUri, null);

        return insertedUri;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues,
     * java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int update(final Uri uri, final ContentValues values,
            final String selection,
            final String[] selectionArgs) {

        String table = null;
        // Holds the numeric id from the path of the _ID URIs.
        String bookId = null;

        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();

        int match = sUriMatcher.match(uri);
        int count = 0;

        switch (match) {
            case COMMANDS:
                table = "commands";
                count = db.update(table, values, selection, selectionArgs);
                break;
            case FOLDERS:
                table = "folders";
                count = db.update(table, values, selection, selectionArgs);
                break;
            case FOLDERS_ID:
                table = "folders";
                bookId = uri.getPathSegments().get(1);
                // Combines the path id with the caller's selection. For example, id 7 with "a=1"
                // gives "_id=7 AND (a=1)". An empty selection leaves just "_id=7".
                count = db.update(table, values, BaseColumns._ID + "=" + bookId
                        + (!TextUtils.isEmpty(selection) ? " AND (" +
                        selection + ')' : ""), selectionArgs);
                break;
            case TASKS:
                {
                    // Changes the caller's ContentValues in place, adding the reminder fields and
                    // category information before the update.
                    reminderToSet(values);
                    EasUtils.updateCategoryInfoInValue(getContext(), values);
                    
                    if (EasUtils.isServerInitiatedUri(uri)) {
                        table = EAS_TASKS_TABLE;
                        count = db.update(table, values, selection, selectionArgs);
                    } else {
                        table = EAS_TASKS_TABLE;
                        // Marks every row the selection matches as needing upload.
                        values.put("sync_dirty", 1);
                        count = db.update(table, values, selection, selectionArgs);
        
                        // Broadcasts and replans reminders only when at least one row actually
                        // changed.
                        if(count > 0) {
                            // Send a broadcast intent to let the sync service
                            // know that it has work to do
                            Intent i = new Intent();
                            i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                            i.putExtra("FolderKind", 5);
                            getContext().sendBroadcast(i);
                            
                            scheduleNextAlarm();
                        }
                    }
                }
                break;
            case TASKS_ID:
                {
                    // Does the same as the TASKS branch, but limits the update to the task id in
                    // the path.
                    reminderToSet(values);
                    EasUtils.updateCategoryInfoInValue(getContext(), values);
                    
                    if (EasUtils.isServerInitiatedUri(uri)) {
                        table = EAS_TASKS_TABLE;
                        bookId = uri.getPathSegments().get(1);
                        count = db.update(table, values, BaseColumns._ID + "=" + bookId
                                + (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
                    } else {
                        table = EAS_TASKS_TABLE;
                        values.put("sync_dirty", 1);
                        bookId = uri.getPathSegments().get(1);
                        count = db.update(table, values, BaseColumns._ID + "=" + bookId
                                + (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""), selectionArgs);
        
                        if(count > 0) {
                            // Send a broadcast intent to let the sync service
                            // know that it has work to do
                            Intent i = new Intent();
                            i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                            i.putExtra("FolderKind", 5);
                            getContext().sendBroadcast(i);
                            
                            scheduleNextAlarm();
                        }
                    }
                }
                break;
                
            case TASKS_SCHEDULE_ALARM_REMOVE:
                // Replans reminders without changing any row. count stays 0, so observers are not
                // notified.
                scheduleNextAlarm();
                break;
                
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified only when rows changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
    
    /**
     * Fills in the derived reminder columns from the reminder values the caller supplied. Keys
     * that are not present are left alone.
     */
    private void reminderToSet(ContentValues values) {
        if(values.containsKey("reminder_time")) {
            String reminderTimeStr = values.getAsString("reminder_time");

            if(!TextUtils.isEmpty(reminderTimeStr)) {
                // Locks the shared static formatter, because several threads can call this method
                // at once.
                synchronized(mTaskDateFormat) {
                    try {
                        Date reminderTime = mTaskDateFormat.parse(reminderTimeStr);
                        long millis = reminderTime.getTime();
                        
                        // Epoch milliseconds in UTC. This is the column that findNextAlarmTime and
                        // makeNextAlarmQuery compare against.
                        values.put("reminder_time_millis", millis);
                    } catch(ParseException ex) {
                        // An unparseable reminder_time is stored as NULL, and reminder_time_millis
                        // is left as it was.
                        values.putNull("reminder_time");
                    }
                }
            }
        }
        
        if(values.containsKey("reminder_set")) {
            Integer reminderSet = values.getAsInteger("reminder_set");
            
            // Turning a reminder on resets reminder_state to 0. Only rows in state 0 are picked up
            // by makeNextAlarmQuery.
            if((reminderSet != null) && (reminderSet == 1)) {
                values.put("reminder_state", 0);
            }
        }
    }

    /**
     * Does not remove task rows. It queues one command 401 per matching row and leaves removal to
     * a later server-initiated delete.
     */
    private int deleteItem(SQLiteDatabase db, int folderKind, String selection, String[] selectionArgs) {
        int result = 0;
        
        Cursor c = null;
        
        try {
            c = db.query(EAS_TASKS_TABLE, new String[] {
                    "_id",
                    "folder_id",
                    "item_id"
            }, selection, selectionArgs, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                
                        // Each command records the folder kind, the local row id and the server
                        // folder and item ids of its row.
                        values.put("command", 401);
                        values.put("folder_kind", folderKind);
                        values.put("item_rowid", c.getLong(0));
                        values.put("folder_id", c.getString(1));
                        values.put("item_id", c.getString(2));
                        
                        db.insert("commands", null, values);
                    } while (c.moveToNext());
                    
                    // Send a broadcast intent to let the sync service
                    // know that it has work to do
                    Intent i = new Intent();
                    // Sent once after all commands are queued. It is not sent when no row matched.
                    i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    i.putExtra("FolderKind", folderKind);
                    getContext().sendBroadcast(i);
                }
                
                // Returns the number of matched task rows, not the number of command rows written.
                result = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
    
    /**
     * For a client delete on a task URI, the returned count is the number of rows queued for
     * deletion, not rows removed.
     */
    public int delete(final Uri uri, final String selection,
            final String[] selectionArgs) {

        String table = null;
        String bookId = null;
        Uri subNotiUri = null;

        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();

        int match = sUriMatcher.match(uri);
        int count = 0;

        // Select the table and do any other parsing/varient behavior
        switch (match) {
            case COMMANDS:
                table = "commands";
                count = db.delete(table, selection, selectionArgs);
                break;
            case FOLDERS:
                table = "folders";
                // Deleting folders also notifies the tasks URI, because task rows refer to
                // folders.
                subNotiUri = EasTasks.Tasks.CONTENT_URI;
                count = db.delete(table, selection, selectionArgs);
                break;
            case FOLDERS_ID:
                table = "folders";
                subNotiUri = EasTasks.Tasks.CONTENT_URI;
                bookId = uri.getPathSegments().get(1);
                count = db.delete(table, BaseColumns._ID + "=" + bookId
                        + (!TextUtils.isEmpty(selection) ? " AND (" +
                        selection + ')' : ""), selectionArgs);
                break;
            case TASKS:
                if (EasUtils.isServerInitiatedUri(uri)) {
                    table = EAS_TASKS_TABLE;
                    // Server-initiated deletes remove the rows directly and do not replan alarms.
                    count = db.delete(table, selection, selectionArgs);
                } else {
                    // Queues delete commands instead. The rows stay readable until the server
                    // confirms the delete.
                    count = deleteItem(db, 5, selection, selectionArgs);

                    scheduleNextAlarm();
                }
                break;
            case TASKS_ID:
                if (EasUtils.isServerInitiatedUri(uri)) {
                    table = EAS_TASKS_TABLE;
                    bookId = uri.getPathSegments().get(1);
                    count = db.delete(table, BaseColumns._ID + "=" + bookId
                            + (!TextUtils.isEmpty(selection) ? " AND (" +
                                    selection + ')' : ""), selectionArgs);
                } else {
                    bookId = uri.getPathSegments().get(1);
                    count = deleteItem(db, 5, BaseColumns._ID + "=" + bookId
                            + (!TextUtils.isEmpty(selection) ? " AND (" +
                                    selection + ')' : ""), selectionArgs);

                    scheduleNextAlarm();
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The URI is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        if (null != subNotiUri) {
            getContext().getContentResolver().notifyChange(subNotiUri, null);
        }

        return count;
    }

    /**
     * Each call starts a new thread, so the alarm work never blocks the provider call that
     * triggered it.
     */
    public void scheduleNextAlarm() {
        AlarmScheduler scheduler = new AlarmScheduler();

        scheduler.start();
    }

    /**
     * Runs the whole alarm pass inside one database transaction on the given database.
     */
    public void runScheduleNextAlarm(SQLiteDatabase db, Context context) {
        db.beginTransaction();
        try {
            scheduleNextAlarmLocked(db, context);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    private class AlarmScheduler extends Thread {
        
        public AlarmScheduler() {
        
        }
        
        public void run(){
            try {
                // Background priority keeps this thread from competing with the caller's thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
                if (db != null) {
                    runScheduleNextAlarm(db, getContext());
                }
            } catch (SQLException ex) {
                Log.e(TAG, "runScheduleNextAlarm() failed", ex);
            }
        }
    }

    /**
     * Returns the system AlarmManager. It returns null and logs an error when context is null, and
     * scheduleNextAlarmLocked then stops.
     */
    private AlarmManager getAlarmManager(Context context) {
        AlarmManager alarmManager = null;

        synchronized (mAlarmLock) {
            if (null == alarmManager) {
                if (null == context) {
                    Log.e(TAG, "getAlarmManager() cannot get Context");
                } else {
                    Object service = context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager = (AlarmManager) service;
                }
            }
        }

        return alarmManager;
    }
    
    /**
     * Plans the reminders due in a window from two hours ago to 22 hours ahead. It sets a
     * TASKS_EVENT_REMINDER broadcast for each reminder it accepts and then sets one check alarm
     * after the earliest upcoming reminder.
     */
    public void scheduleNextAlarmLocked(SQLiteDatabase db, Context context) {
        AlarmManager alarmManager = getAlarmManager(context);
        if (alarmManager ==null) {
            Log.e(TAG, "Failed to find the AlarmManager. Could not schedule the next alarm!");
            return;
        }

        long now = System.currentTimeMillis();
        long start = now - SCHEDULE_ALARM_SLACK;
        // For example, if now is 10:00, then start is 08:00 and end is 06:00 the next day, 22
        // hours after now.
        long end = start + (24 * 60 * 60 * 1000L);
        long nextAlarmTime = end;
        
        ContentResolver contentResolver = context.getContentResolver();
        // Asks the ContentResolver for a reminder at or after now. It uses the first row returned,
        // or -1 when there is none.
        long myAlarmTime = findNextAlarmTime(contentResolver, now);
        
        // That value becomes the upper bound only if it is earlier than the window end.
        if((myAlarmTime != -1L)&&(myAlarmTime < nextAlarmTime)) {
            nextAlarmTime = myAlarmTime;
        }
        
        // The query's upper bound is nextAlarmTime, which may already be lowered, so later
        // reminders are left for the next check.
        String nextAlarmQuery = makeNextAlarmQuery(start, nextAlarmTime, now);
        
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(nextAlarmQuery, null);
            
            int baseIdIdx = cursor.getColumnIndex("baseID");
            int myAlarmTimeIdx = cursor.getColumnIndex("myAlarmTime");
            
            // Rows come in ascending reminder time. A row before now within the slack still gets
            // an alarm, and AlarmManager fires past RTC times right away.
            while (cursor.moveToNext()) {
                myAlarmTime = cursor.getLong(myAlarmTimeIdx);
                long baseID = cursor.getLong(baseIdIdx);
                
                // For example, with now 10:00 and a bound of 10:30, a row at 10:20 lowers the
                // bound to 10:20. Rows more than one minute past the current bound end the loop.
                if ((myAlarmTime < nextAlarmTime) &&
                    (myAlarmTime > now)) {
                    nextAlarmTime = myAlarmTime;
                } else if (myAlarmTime > nextAlarmTime + (60 * 1000L)) {
                    // found all alarms in range
                    break;
                }
                
                // Schedule a reminder broadcast for this task
                Intent broadcastIntent = new Intent(context, TasksAlertReceiver.class);
                // The task URI in the data makes each task's PendingIntent distinct, even though
                // every request code is 0.
                Uri tmpUri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, baseID);
                broadcastIntent.setData(tmpUri);
                broadcastIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.TASKS_EVENT_REMINDER");
                
                // FLAG_CANCEL_CURRENT replaces any earlier pending reminder for the same task, so
                // repeated passes do not stack alarms.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, broadcastIntent,
                                                              PendingIntent.FLAG_CANCEL_CURRENT);
                // RTC_WAKEUP uses wall-clock milliseconds, which match reminder_time_millis, and
                // wakes the device.
                alarmManager.set(AlarmManager.RTC_WAKEUP, myAlarmTime, pi);
            }
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (nextAlarmTime != Long.MAX_VALUE) {
            // The next check runs one minute after the earliest reminder found. For example, a
            // reminder at 10:20 gives a check at 10:21.
            scheduleNextAlarmCheck(nextAlarmTime + (60 * 1000L), alarmManager, context);
        } else {
            // If no alarms, check again in 24 hours.
            scheduleNextAlarmCheck(now + (24 * 60 * 60 * 1000L), alarmManager, context);            
        }
    } 
    
    /**
     * Returns the reminder_time_millis of the first row with a value at or after currentTime, or
     * -1 when the cursor is null or empty.
     */
    private static final long findNextAlarmTime(ContentResolver cr, long currentTime) {
        String selectionForAlarms = "reminder_time_millis" + ">=" + currentTime;

        String[] projectionForAlarms = new String[] {"reminder_time_millis"};
        // No sort order is given, so the row returned first is whatever the query yields first.
        Cursor cursor = cr.query(EasTasks.Tasks.CONTENT_URI, projectionForAlarms,
                                 selectionForAlarms, null, null);

        long nextAlarmTime  = -1;

        try {
            if(cursor != null) {
                if(cursor.moveToFirst() == true) {
                    nextAlarmTime = cursor.getLong(0);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return nextAlarmTime;
    }
    
    /**
     * Keeps a single pending TASKS_ALRAM_SCHEDULE broadcast to EasTasksReceiver. It does this by
     * removing any existing one and then setting a new one for triggerTime.
     */
    void scheduleNextAlarmCheck(long triggerTime, AlarmManager alarmManager, Context context) {
        if (alarmManager == null) {
            Log.e(TAG, "scheduleNextAlarmCheck() cannot get AlarmManager");
            return;
        } 

        //Scheduling the next check by adding the time interval which is passed to schedule the alarm
        Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.TASKS_ALRAM_SCHEDULE");
        intent.setClass(context, EasTasksReceiver.class);

        // FLAG_NO_CREATE only looks up an existing intent with the same action, class and request
        // code. It returns null when there is none.
        PendingIntent existsPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                                                                       PendingIntent.FLAG_NO_CREATE);

        if (null != existsPendingIntent) {
            alarmManager.cancel(existsPendingIntent);
        }

        // FLAG_CANCEL_CURRENT also cancels any intent that matches, so only one check is pending
        // after this call.
        final PendingIntent nextAlarmPendingIntent = PendingIntent.getBroadcast(context, 0,
                                                                                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, nextAlarmPendingIntent);
    }
    
    /**
     * Lists reminders that are switched on and not yet handled, within start to end inclusive and
     * in ascending time. For example, start 1000 and end 5000 give "myAlarmTime>=1000 AND
     * myAlarmTime<=5000".
     */
    private static String makeNextAlarmQuery(long start, long end, long now) {
        StringBuffer buff = new StringBuffer();
        buff.append("SELECT ");
        buff.append("reminder_time_millis" + " AS myAlarmTime,");
        buff.append(EAS_TASKS_TABLE + "." + "_id" + " AS baseID ");
        buff.append(" from ");
        buff.append(EAS_TASKS_TABLE);
        
        buff.append(" WHERE ");
        
        // SQLite accepts the result-column alias myAlarmTime in the WHERE clause, where it stands
        // for reminder_time_millis.
        buff.append("myAlarmTime" + ">=" + start);
        buff.append(" AND ");
        buff.append("myAlarmTime" + "<=" + end);
        buff.append(" AND ");
        
        // Only rows with reminder_set 1 and reminder_state 0 are listed. reminderToSet resets
        // reminder_state to 0 whenever a reminder is switched on.
        buff.append("reminder_set" + "= 1 AND " + "reminder_state" + "=" + 0);

        buff.append(" ORDER BY ");
        buff.append("myAlarmTime ");
        
        return buff.toString();
    }
    
}
