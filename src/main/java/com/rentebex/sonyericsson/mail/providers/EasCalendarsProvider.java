package com.rentebex.sonyericsson.mail.providers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtils;
import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;
import com.rentebex.sonyericsson.mail.providers.helper.ExRuleHelper;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.providers.helper.RecurrenceProcessor;
import com.rentebex.sonyericsson.mail.providers.helper.RecurrenceSet;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects.CalendarAlerts;
import com.rentebex.sonyericsson.mail.ui.calendar.AlertReceiver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The account's calendar: events, their exceptions and attendees, folders and queued commands,
 * folder colors, reminders, and the occurrences of each event (instances) with the busy hours of
 * each day. Instances are expanded on demand: a query for a time range the metadata row does not
 * cover, or made after the device's time zone changed, expands every event again over the wider
 * range; event changes then refresh their own instances within it.
 */
public final class EasCalendarsProvider extends ContentProvider {
    static final String TAG = EasCalendarsProvider.class.getSimpleName();

    private static final int DB_VERSION = 1;

    public static final String AUTHORITY = EasCalendar.AUTHORITY;

    private static final int COMMANDS = 11;
    private static final int FOLDERS = 101;
    private static final int FOLDERS_ID = 102;
    private static final int EVENTS = 201;
    private static final int EVENTS_ID = 202;
    private static final int EVENTS_SCHEDULE_ALARM = 203;
    private static final int EXCEPTIONS = 301;
    private static final int EXCEPTIONS_ID = 302;
    private static final int ATTENDEES = 401;
    private static final int ATTENDEES_ID = 402;
    private static final int CLASSES = 501;
    private static final int METADATA = 502;
    private static final int ALERTS = 601;
    private static final int ALERTS_ID = 602;
    private static final int ALERTS_BY_INSTANCE = 603;
    private static final int INSTANCES = 701;
    private static final int INSTANCES_FOLDER = 702;
    private static final int INSTANCES_CONFLICT = 703;
    private static final int EVENT_INSTANCE = 704;
    private static final int BUSYBITS = 801;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "commands", COMMANDS);
        sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/#", FOLDERS_ID);
        sUriMatcher.addURI(AUTHORITY, "eas_calendars", EVENTS);
        sUriMatcher.addURI(AUTHORITY, "eas_calendars/schedule_alarm_remove", EVENTS_SCHEDULE_ALARM);
        sUriMatcher.addURI(AUTHORITY, "eas_calendars/#", EVENTS_ID);
        sUriMatcher.addURI(AUTHORITY, "exceptions", EXCEPTIONS);
        sUriMatcher.addURI(AUTHORITY, "exceptions/#", EXCEPTIONS_ID);
        sUriMatcher.addURI(AUTHORITY, "eas_attendees", ATTENDEES);
        sUriMatcher.addURI(AUTHORITY, "eas_attendees/#", ATTENDEES_ID);
        sUriMatcher.addURI(AUTHORITY, "calendar_class", CLASSES);
        sUriMatcher.addURI(AUTHORITY, "calendar_metadata", METADATA);
        sUriMatcher.addURI(AUTHORITY, "calendar_alerts", ALERTS);
        sUriMatcher.addURI(AUTHORITY, "calendar_alerts/by_instance", ALERTS_BY_INSTANCE);
        sUriMatcher.addURI(AUTHORITY, "calendar_alerts/#", ALERTS_ID);
        // The folder and the event of the last segment may be -1, which "#" does not match.
        sUriMatcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        sUriMatcher.addURI(AUTHORITY, "instances/when/#/#/*", INSTANCES_FOLDER);
        sUriMatcher.addURI(AUTHORITY, "instances/conflict/#/#/*", INSTANCES_CONFLICT);
        sUriMatcher.addURI(AUTHORITY, "event_instance", EVENT_INSTANCE);
        sUriMatcher.addURI(AUTHORITY, "busybits/when/#/#/*", BUSYBITS);
    }

    /** eas_calendar's columns besides _id; the event_instance view repeats them. */
    private static final String[] EVENT_COLUMNS = {
            "folder_rowid INTEGER NOT NULL DEFAULT -1", "folder_id TEXT", "item_id TEXT",
            "categories TEXT DEFAULT NULL", "categories_index TEXT DEFAULT NULL",
            "sync_dirty INTEGER DEFAULT 0", "exception_id INTEGER", "original_event_id INTEGER",
            "platform_event_id INTEGER", "dtstart TEXT", "start_time_millis INTEGER",
            "dtend TEXT", "end_time_millis INTEGER", "duration TEXT", "rrule TEXT", "exrule TEXT",
            "rule_state INTEGER", "timezone TEXT", "timezone_java TEXT", "title TEXT",
            "eventLocation TEXT", "last_time INTEGER", "meeting_status INTEGER DEFAULT 0",
            "recurrence_type INTEGER", "recurrence_week_of_month INTEGER",
            "recurrence_day_of_week INTEGER", "recurrence_day_of_month INTEGER",
            "recurrence_month_of_year INTEGER", "recurrence_interval INTEGER",
            "recurrence_occurrences INTEGER", "recurrence_until TEXT",
            "busy_status INTEGER DEFAULT 2", "reminder INTEGER", "allday INTEGER DEFAULT 0",
            "sensitivity INTEGER DEFAULT 0", "description TEXT", "body_truncated INTEGER DEFAULT 0",
            "body_type INTEGER DEFAULT 1", "native_body_type INTEGER DEFAULT 1", "dt_stamp TEXT",
            "uid TEXT", "organizer_name TEXT", "organizer_email TEXT", "estimated_size INTEGER",
            "attendees_count INTEGER DEFAULT 0", "exceptions_count INTEGER DEFAULT 0"
    };

    private static final String ALERTS_JOIN = "cal_alerts LEFT OUTER JOIN eas_calendar"
            + " ON (cal_alerts.event_id=eas_calendar._id)";
    private static final String BUSY_BITS_JOIN = "cal_busy_bits INNER JOIN eas_calendar"
            + " ON (cal_busy_bits.event_id=eas_calendar._id)";
    private static final String[] EXPAND_COLUMNS = {
            "_id", "start_time_millis", "end_time_millis", "duration", "rrule", "exrule",
            "allday", "timezone", "timezone_java"
    };
    private static final int EPOCH_JULIAN_DAY = 2440588;
    private static final long SCHEDULE_ALARM_SLACK = 2 * DateUtils.HOUR_IN_MILLIS;
    /** Reminders reach this far before their event when alarms are scheduled. */
    private static final long MAX_REMINDER = 14 * DateUtils.DAY_IN_MILLIS;
    private static final long EXPAND_MARGIN = 28 * DateUtils.DAY_IN_MILLIS;
    private static final Map<String, String> sBusyBitsProjection = new HashMap<String, String>();

    static {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < CalendarObjects.BusyBits.INTERVALS_PER_DAY; i++) {
            bits.append(i == 0 ? "(" : "|").append("MAX(busyBits&").append(1 << i).append(')');
        }
        sBusyBitsProjection.put("day", "day");
        sBusyBitsProjection.put("busyBits", bits + ") AS busyBits");
        sBusyBitsProjection.put("allDayCount", "SUM(allDayCount) AS allDayCount");
    }

    private SQLiteOpenHelper mDbHelper;

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "calendar.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder table = new StringBuilder("CREATE TABLE eas_calendar ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT");
            StringBuilder view = new StringBuilder("CREATE VIEW event_instance AS SELECT "
                    + "cal_instances._id AS _id, cal_instances.event_id AS event_id, utc_begin, "
                    + "utc_end, start_day, end_day, start_minute, end_minute");
            for (String column : EVENT_COLUMNS) {
                table.append(", ").append(column);
                view.append(", eas_calendar.").append(column.substring(0, column.indexOf(' ')));
            }
            table.append(", FOREIGN KEY (folder_id) REFERENCES folders (folder_id)"
                    + ", UNIQUE (folder_id,item_id))");
            db.execSQL(table.toString());
            db.execSQL("CREATE TABLE eas_exception (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id INTEGER, subject TEXT, start_time TEXT, end_time TEXT, "
                    + "is_deleted INTEGER DEFAULT 0, location TEXT, busy_status INTEGER, "
                    + "reminder INTEGER, all_day_event INTEGER, sensitivity INTEGER, "
                    + "meeting_status INTEGER, exception_start_time TEXT, "
                    + "exception_start_time_millis INTEGER, body TEXT, dt_stamp TEXT, "
                    + "body_truncated INTEGER DEFAULT 0, body_type INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE eas_attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id INTEGER, name TEXT, email TEXT, status INTEGER DEFAULT 0, "
                    + "type INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE cal_class (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "folder_rowid INTEGER, color INTEGER)");
            db.execSQL("CREATE TABLE cal_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id INTEGER, begin INTEGER, end INTEGER, alarmTime INTEGER, "
                    + "creationTime INTEGER, receivedTime INTEGER, notifyTime INTEGER, "
                    + "state INTEGER, minutes INTEGER)");
            db.execSQL("CREATE TABLE cal_metadata (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "localTimezone TEXT, minInstance INTEGER, maxInstance INTEGER, "
                    + "minBusyBits INTEGER, maxBusyBits INTEGER)");
            db.execSQL("CREATE TABLE cal_instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id INTEGER, utc_begin INTEGER, utc_end INTEGER, start_day INTEGER, "
                    + "end_day INTEGER, start_minute INTEGER, end_minute INTEGER)");
            db.execSQL("CREATE INDEX instancesIndex1 ON cal_instances (utc_begin)");
            db.execSQL("CREATE INDEX instancesIndex2 ON cal_instances (event_id)");
            db.execSQL("CREATE TABLE cal_busy_bits (event_id INTEGER, day INTEGER, "
                    + "busyBits INTEGER, allDayCount INTEGER)");
            db.execSQL(view.append(" FROM cal_instances INNER JOIN eas_calendar"
                    + " ON (eas_calendar._id=cal_instances.event_id)").toString());
            // An event takes its occurrences, reminders, attendees and exceptions with it; an
            // exception takes the event that ExRuleHelper made for it.
            db.execSQL("CREATE TRIGGER eventDelete AFTER DELETE ON eas_calendar BEGIN "
                    + "DELETE FROM cal_instances WHERE event_id=old._id; "
                    + "DELETE FROM cal_busy_bits WHERE event_id=old._id; "
                    + "DELETE FROM cal_alerts WHERE event_id=old._id; "
                    + "DELETE FROM eas_attendees WHERE event_id=old._id; "
                    + "DELETE FROM eas_exception WHERE event_id=old._id; END");
            db.execSQL("CREATE TRIGGER exceptionDelete AFTER DELETE ON eas_exception BEGIN "
                    + "DELETE FROM eas_calendar WHERE exception_id=old._id; END");
            EasUtils.createEasCommonObjects(db, 4, EasCalendar.CALENDAR_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema so far.
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case COMMANDS:
                return EasCalendar.Commands.CONTENT_TYPE;
            case FOLDERS:
                return EasCalendar.Folders.CONTENT_TYPE;
            case FOLDERS_ID:
                return EasCalendar.Folders.CONTENT_ITEM_TYPE;
            case EVENTS:
                return EasCalendar.Events.CONTENT_TYPE;
            case EVENTS_ID:
                return EasCalendar.Events.CONTENT_ITEM_TYPE;
            case EXCEPTIONS:
                return EasCalendar.Exceptions.CONTENT_TYPE;
            case EXCEPTIONS_ID:
                return EasCalendar.Exceptions.CONTENT_ITEM_TYPE;
            case ATTENDEES:
                return EasCalendar.EasAttendees.CONTENT_TYPE;
            case ATTENDEES_ID:
                return EasCalendar.EasAttendees.CONTENT_ITEM_TYPE;
            case CLASSES:
                return CalendarObjects.CalendarClass.CONTENT_TYPE;
            case METADATA:
                return CalendarObjects.CalendarMetaData.CONTENT_TYPE;
            case ALERTS:
                return CalendarAlerts.CONTENT_TYPE;
            case ALERTS_ID:
                return CalendarAlerts.CONTENT_TYPE_ID;
            case ALERTS_BY_INSTANCE:
                return CalendarAlerts.CONTENT_TYPE_INSTANCE;
            case INSTANCES:
            case INSTANCES_FOLDER:
            case INSTANCES_CONFLICT:
                return CalendarObjects.Instances.CONTENT_TYPE;
            case EVENT_INSTANCE:
                return EasCalendar.EventInstances.CONTENT_TYPE;
            case BUSYBITS:
                return CalendarObjects.BusyBits.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> path = uri.getPathSegments();
        String groupBy = null;
        int match = sUriMatcher.match(uri);
        switch (match) {
            case COMMANDS:
            case FOLDERS:
                qb.setTables(path.get(0));
                break;
            case FOLDERS_ID:
            case EVENTS_ID:
            case EXCEPTIONS_ID:
            case ATTENDEES_ID:
                qb.setTables(table(match));
                qb.appendWhere("_id=?");
                selectionArgs = withArgs(selectionArgs, path.get(1));
                break;
            case EVENTS:
            case EXCEPTIONS:
            case ATTENDEES:
            case CLASSES:
            case METADATA:
            case EVENT_INSTANCE:
                qb.setTables(table(match));
                break;
            case ALERTS_BY_INSTANCE:
                groupBy = "event_id,begin";
                qb.setTables(ALERTS_JOIN);
                break;
            case ALERTS:
                qb.setTables(ALERTS_JOIN);
                break;
            case ALERTS_ID:
                qb.setTables(ALERTS_JOIN);
                qb.appendWhere("cal_alerts._id=?");
                selectionArgs = withArgs(selectionArgs, path.get(1));
                break;
            case INSTANCES:
            case INSTANCES_FOLDER:
            case INSTANCES_CONFLICT: {
                long begin = Long.parseLong(path.get(2));
                long end = Long.parseLong(path.get(3));
                acquireInstanceRange(db, begin, end);
                qb.setTables(EasCalendar.EventInstances.PATH);
                long folder = match == INSTANCES_FOLDER ? Long.parseLong(path.get(4))
                        : EasCalendar.Events.ALL_CALENDAR_KEY;
                if (folder == EasCalendar.Events.ALL_CALENDAR_KEY) {
                    qb.appendWhere("utc_begin<=? AND utc_end>=?");
                    selectionArgs = withArgs(selectionArgs, String.valueOf(end),
                            String.valueOf(begin));
                } else {
                    qb.appendWhere("utc_begin<=? AND utc_end>=? AND folder_rowid=?");
                    selectionArgs = withArgs(selectionArgs, String.valueOf(end),
                            String.valueOf(begin), String.valueOf(folder));
                }
                break;
            }
            case BUSYBITS: {
                int beginDay = Integer.parseInt(path.get(2));
                int endDay = Integer.parseInt(path.get(3));
                long folder = Long.parseLong(path.get(4));
                acquireInstanceRange(db, (beginDay - EPOCH_JULIAN_DAY - 1) * DateUtils.DAY_IN_MILLIS,
                        (endDay - EPOCH_JULIAN_DAY + 2) * DateUtils.DAY_IN_MILLIS);
                qb.setTables(BUSY_BITS_JOIN);
                qb.setProjectionMap(sBusyBitsProjection);
                groupBy = "day";
                if (folder == EasCalendar.Events.ALL_CALENDAR_KEY) {
                    qb.appendWhere("day>=? AND day<=?");
                    selectionArgs = withArgs(selectionArgs, String.valueOf(beginDay),
                            String.valueOf(endDay));
                } else {
                    qb.appendWhere("day>=? AND day<=? AND folder_rowid=?");
                    selectionArgs = withArgs(selectionArgs, String.valueOf(beginDay),
                            String.valueOf(endDay), String.valueOf(folder));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    private static String table(int match) {
        switch (match) {
            case FOLDERS_ID:
                return EasCalendar.FOLDER_TABLE;
            case EVENTS:
            case EVENTS_ID:
                return EasCalendar.CALENDAR_TABLE;
            case EXCEPTIONS:
            case EXCEPTIONS_ID:
                return EasCalendar.EXCEPTION_TABLE;
            case ATTENDEES:
            case ATTENDEES_ID:
                return EasCalendar.ATTENDEE_TABLE;
            case CLASSES:
                return EasCalendar.CALENDAR_CLASS_TABLE;
            case METADATA:
                return EasCalendar.CALEDNAR_META_DATA_TABLE;
            case ALERTS:
            case ALERTS_ID:
                return EasCalendar.CALENDAR_ALERTS_TABLE;
            default:
                return EasCalendar.EventInstances.PATH;
        }
    }

    /** The values of a where clause put before the caller's own arguments. */
    private static String[] withArgs(String[] selectionArgs, String... leading) {
        int more = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[leading.length + more];
        System.arraycopy(leading, 0, args, 0, leading.length);
        if (more > 0) {
            System.arraycopy(selectionArgs, 0, args, leading.length, more);
        }
        return args;
    }

    /** The caller's where clause narrowed to the row of the URI's id. */
    private static String withId(String selection) {
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values = initialValues != null ? initialValues : new ContentValues();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        Uri inserted = null;
        long id;
        switch (match) {
            case COMMANDS:
                // An add command (400) only wakes the sync; nothing is stored for it. The
                // commands trigger may drop a repeated folder sync, which is no error either.
                if (!Integer.valueOf(400).equals(values.getAsInteger("command"))) {
                    db.insert(EasCalendar.COMMAND_TABLE, null, values);
                }
                inserted = EasCalendar.Commands.CONTENT_URI;
                break;
            case EVENTS:
                inserted = CalendarUtils.insertCalendar(values, uri, db, getContext(), this);
                break;
            case EXCEPTIONS:
                // 0 stands for an exception that ExRuleHelper dropped, which is no error.
                id = new ExRuleHelper().insert(uri, db, values, this);
                if (id >= 0) {
                    Long eventId = values.getAsLong("event_id");
                    if (id > 0 && eventId != null) {
                        updateInstancesLocked(null, eventId, false, db);
                        updateBusyBitsLocked(db, eventId, null, getContext().getContentResolver());
                    }
                    inserted = ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI, id);
                }
                break;
            case FOLDERS:
            case ATTENDEES:
            case CLASSES:
            case METADATA:
            case ALERTS:
                id = db.insert(match == FOLDERS ? EasCalendar.FOLDER_TABLE : table(match), null,
                        values);
                if (id > 0) {
                    inserted = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (inserted == null) {
            throw new SQLException("Failed to insert row into: " + uri);
        }
        notifyChange();
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        int count;
        switch (match) {
            case EVENTS:
                count = CalendarUtils.updateCalendarByWhere(values, uri, db, getContext(),
                        selection, selectionArgs, this);
                break;
            case EVENTS_ID:
                count = CalendarUtils.updateCalendarByID(values, uri, db, getContext(), selection,
                        selectionArgs, this);
                break;
            case EVENTS_SCHEDULE_ALARM:
                scheduleNextAlarm(EasUtils.isScheduleRemoveAlarmUri(uri));
                return 0;
            case COMMANDS:
            case FOLDERS:
                count = db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
                break;
            case EXCEPTIONS:
            case ATTENDEES:
            case CLASSES:
            case METADATA:
            case ALERTS:
                count = db.update(table(match), values, selection, selectionArgs);
                break;
            case FOLDERS_ID:
            case EXCEPTIONS_ID:
            case ATTENDEES_ID:
            case ALERTS_ID:
                count = db.update(table(match), values, withId(selection),
                        withArgs(selectionArgs, uri.getPathSegments().get(1)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        int count;
        switch (match) {
            case EVENTS:
            case EVENTS_ID:
                if (match == EVENTS_ID) {
                    selection = withId(selection);
                    selectionArgs = withArgs(selectionArgs, uri.getPathSegments().get(1));
                }
                if (EasUtils.isServerInitiatedUri(uri)) {
                    count = db.delete(EasCalendar.CALENDAR_TABLE, selection, selectionArgs);
                } else {
                    count = deleteItem(db, selection, selectionArgs);
                    scheduleNextAlarm(false);
                }
                break;
            case EXCEPTIONS:
                count = db.delete(EasCalendar.EXCEPTION_TABLE, selection, selectionArgs);
                new ExRuleHelper().delete(db, selection, selectionArgs);
                break;
            case COMMANDS:
            case FOLDERS:
                count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                break;
            case ATTENDEES:
            case CLASSES:
            case METADATA:
            case ALERTS:
                count = db.delete(table(match), selection, selectionArgs);
                break;
            case FOLDERS_ID:
            case EXCEPTIONS_ID:
            case ATTENDEES_ID:
            case ALERTS_ID:
                count = db.delete(table(match), withId(selection),
                        withArgs(selectionArgs, uri.getPathSegments().get(1)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        notifyChange();
        return count;
    }

    /**
     * Queues a delete command for each matching event; the commands table's trigger then removes
     * the row, and the sync sends the delete to the server.
     */
    private int deleteItem(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int result = 0;
        Cursor c = db.query(EasCalendar.CALENDAR_TABLE, new String[] { "_id", "folder_id", "item_id" },
                selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("command", 401);
                values.put("folder_kind", 4);
                values.put("item_rowid", c.getLong(0));
                values.put("folder_id", c.getString(1));
                values.put("item_id", c.getString(2));
                db.insert(EasCalendar.COMMAND_TABLE, null, values);
                result++;
            }
        } finally {
            c.close();
        }
        if (result > 0) {
            Intent i = new Intent();
            i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
            i.putExtra("FolderKind", 4);
            getContext().sendBroadcast(i);
        }
        return result;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }

    /**
     * Makes sure cal_instances holds every occurrence between begin and end in the device's
     * current time zone, expanding all events again over the union with the range already held.
     */
    private void acquireInstanceRange(SQLiteDatabase db, long begin, long end) {
        if (end < begin) {
            return;
        }
        String timezone = TimeZone.getDefault().getID();
        long[] range = readInstanceRange(db);
        if (range != null) {
            if (begin >= range[0] && end <= range[1]) {
                return;
            }
            begin = Math.min(begin, range[0]);
            end = Math.max(end, range[1]);
        }
        // A margin spares the next nearby query, such as the next alarm check, a rebuild.
        begin -= EXPAND_MARGIN;
        end += EXPAND_MARGIN;
        db.beginTransaction();
        try {
            db.delete(EasCalendar.INSTANCE_TABLE, null, null);
            db.delete(EasCalendar.BUSY_BITS_TABLE, null, null);
            Cursor c = db.query(EasCalendar.CALENDAR_TABLE, EXPAND_COLUMNS, null, null, null, null,
                    null);
            try {
                while (c.moveToNext()) {
                    expandEvent(db, c, begin, end);
                    writeBusyBits(db, c.getLong(0));
                }
            } finally {
                c.close();
            }
            db.delete(EasCalendar.CALEDNAR_META_DATA_TABLE, null, null);
            ContentValues meta = new ContentValues();
            meta.put(CalendarObjects.CalendarMetaData.LOCAL_TIMEZONE, timezone);
            meta.put(CalendarObjects.CalendarMetaData.MIN_INSTANCE, begin);
            meta.put(CalendarObjects.CalendarMetaData.MAX_INSTANCE, end);
            meta.put(CalendarObjects.CalendarMetaData.MIN_BUSYBITS, julianDay(begin, TimeZone.getDefault()));
            meta.put(CalendarObjects.CalendarMetaData.MAX_BUSYBITS, julianDay(end, TimeZone.getDefault()));
            db.insert(EasCalendar.CALEDNAR_META_DATA_TABLE, null, meta);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** minInstance and maxInstance, or null when instances must be expanded again. */
    private static long[] readInstanceRange(SQLiteDatabase db) {
        Cursor c = db.query(EasCalendar.CALEDNAR_META_DATA_TABLE, new String[] {
                CalendarObjects.CalendarMetaData.LOCAL_TIMEZONE,
                CalendarObjects.CalendarMetaData.MIN_INSTANCE,
                CalendarObjects.CalendarMetaData.MAX_INSTANCE }, null, null, null, null, null);
        try {
            if (c.moveToFirst() && TimeZone.getDefault().getID().equals(c.getString(0))) {
                return new long[] { c.getLong(1), c.getLong(2) };
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Rewrites the occurrences of one event within the range already expanded. CalendarUtils calls
     * this after each insert or update of an event row.
     */
    public void updateInstancesLocked(ContentValues values, long eventId, boolean newEvent,
            SQLiteDatabase db) {
        long[] range = readInstanceRange(db);
        if (range == null) {
            return;
        }
        String[] id = { String.valueOf(eventId) };
        if (!newEvent) {
            db.delete(EasCalendar.INSTANCE_TABLE, "event_id=?", id);
        }
        Cursor c = db.query(EasCalendar.CALENDAR_TABLE, EXPAND_COLUMNS, "_id=?", id, null, null,
                null);
        try {
            if (c.moveToFirst()) {
                expandEvent(db, c, range[0], range[1]);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Inserts the occurrences of the event at the cursor that overlap [begin, end]. Timed events
     * repeat in their own zone; all-day events, kept at UTC midnights, repeat in UTC.
     */
    private void expandEvent(SQLiteDatabase db, Cursor c, long begin, long end) {
        if (c.isNull(1)) {
            return;
        }
        long eventId = c.getLong(0);
        long start = c.getLong(1);
        boolean allDay = c.getInt(6) == 1;
        long duration = 0;
        if (!c.isNull(2)) {
            duration = c.getLong(2) - start;
        } else if (!TextUtils.isEmpty(c.getString(3))) {
            Duration d = new Duration();
            try {
                d.parse(c.getString(3));
                duration = d.getMillis();
            } catch (DateException e) {
                Log.w(TAG, "event " + eventId + ": " + e.getMessage());
            }
        }
        long[] starts = { start };
        String rrule = c.getString(4);
        if (!TextUtils.isEmpty(rrule)) {
            TimeZone tz = allDay ? TimeZone.getTimeZone("UTC") : eventTimeZone(c);
            Calendar cal = Calendar.getInstance(tz);
            cal.setTimeInMillis(start);
            Time dtstart = new Time();
            dtstart.set(cal.get(Calendar.SECOND), cal.get(Calendar.MINUTE),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
            try {
                starts = new RecurrenceProcessor().expand(dtstart,
                        new RecurrenceSet(rrule, null, null, c.getString(5)), begin - duration,
                        end + 1, tz);
            } catch (DateException | RuntimeException e) {
                Log.w(TAG, "event " + eventId + " keeps its first occurrence only: " + e);
            }
        }
        TimeZone local = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        for (long s : starts) {
            long e = s + duration;
            if (s > end || e < begin) {
                continue;
            }
            ContentValues instance = new ContentValues();
            instance.put("event_id", eventId);
            instance.put("utc_begin", s);
            instance.put("utc_end", e);
            int startDay = julianDay(s, local);
            int startMinute = minuteOfDay(s, local);
            int endDay = julianDay(e, local);
            int endMinute = minuteOfDay(e, local);
            // An end at midnight counts as 24:00 of the day before, unless that is the start day.
            if (endMinute == 0 && endDay > startDay) {
                endMinute = 24 * 60;
                endDay--;
            }
            instance.put("start_day", startDay);
            instance.put("start_minute", startMinute);
            instance.put("end_day", endDay);
            instance.put("end_minute", endMinute);
            db.insert(EasCalendar.INSTANCE_TABLE, null, instance);
        }
    }

    private static TimeZone eventTimeZone(Cursor c) {
        String java = c.getString(8);
        if (!TextUtils.isEmpty(java) && !CalendarUtils.isEASTimeZone(java)) {
            return TimeZone.getTimeZone(java);
        }
        return new MSTimeZone(c.getString(7)).getTimeZone();
    }

    private static int julianDay(long millis, TimeZone tz) {
        return (int) Math.floorDiv(millis + tz.getOffset(millis), DateUtils.DAY_IN_MILLIS)
                + EPOCH_JULIAN_DAY;
    }

    private static int minuteOfDay(long millis, TimeZone tz) {
        return (int) (Math.floorMod(millis + tz.getOffset(millis), DateUtils.DAY_IN_MILLIS)
                / DateUtils.MINUTE_IN_MILLIS);
    }

    public void insertBusyBitsLocked(SQLiteDatabase db, long eventId, ContentValues values) {
        writeBusyBits(db, eventId);
    }

    public void updateBusyBitsLocked(SQLiteDatabase db, long eventId, ContentValues values,
            ContentResolver cr) {
        db.delete(EasCalendar.BUSY_BITS_TABLE, "event_id=?", new String[] { String.valueOf(eventId) });
        writeBusyBits(db, eventId);
    }

    /**
     * One row per day the event's instances touch: a bit for each hour they cover (bit 0 is
     * midnight to 1:00) and a count of all-day instances.
     */
    private static void writeBusyBits(SQLiteDatabase db, long eventId) {
        TreeMap<Integer, int[]> days = new TreeMap<Integer, int[]>();
        Cursor c = db.query(EasCalendar.INSTANCE_TABLE + " INNER JOIN " + EasCalendar.CALENDAR_TABLE
                + " ON (eas_calendar._id=cal_instances.event_id)", new String[] { "start_day",
                "end_day", "start_minute", "end_minute", "allday" }, "event_id=?",
                new String[] { String.valueOf(eventId) }, null, null, null);
        try {
            while (c.moveToNext()) {
                int startDay = c.getInt(0);
                int endDay = c.getInt(1);
                for (int day = startDay; day <= endDay; day++) {
                    int[] bits = days.get(day);
                    if (bits == null) {
                        bits = new int[2];
                        days.put(day, bits);
                    }
                    if (c.getInt(4) == 1) {
                        bits[1]++;
                        continue;
                    }
                    int from = day == startDay ? c.getInt(2) : 0;
                    int to = day == endDay ? c.getInt(3) : 24 * 60;
                    to = Math.max(to, from + 1);
                    int interval = CalendarObjects.BusyBits.MINUTES_PER_BUSY_INTERVAL;
                    for (int i = from / interval; i * interval < to
                            && i < CalendarObjects.BusyBits.INTERVALS_PER_DAY; i++) {
                        bits[0] |= 1 << i;
                    }
                }
            }
        } finally {
            c.close();
        }
        for (Map.Entry<Integer, int[]> day : days.entrySet()) {
            ContentValues row = new ContentValues();
            row.put("event_id", eventId);
            row.put("day", day.getKey());
            row.put("busyBits", day.getValue()[0]);
            row.put("allDayCount", day.getValue()[1]);
            db.insert(EasCalendar.BUSY_BITS_TABLE, null, row);
        }
    }

    /**
     * Sets an alarm to AlertReceiver for each reminder due in the next day, recording it in
     * cal_alerts, re-arms reminders whose alarm was missed, and sets the next check. After a
     * reboot removeAlarms drops the scheduled reminders first, since their alarms are gone.
     */
    public void scheduleNextAlarm(boolean removeAlarms) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            scheduleNextAlarmLocked(db, removeAlarms);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void scheduleNextAlarmLocked(SQLiteDatabase db, boolean removeAlarms) {
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (removeAlarms) {
            db.delete(EasCalendar.CALENDAR_ALERTS_TABLE, "state=?",
                    new String[] { String.valueOf(CalendarAlerts.SCHEDULED) });
        }
        long now = System.currentTimeMillis();
        long start = now - SCHEDULE_ALARM_SLACK;
        long nextAlarmTime = now + DateUtils.DAY_IN_MILLIS;
        acquireInstanceRange(db, start, nextAlarmTime + MAX_REMINDER);
        long next = CalendarAlerts.findNextAlarmTime(cr, now);
        if (next != -1 && next < nextAlarmTime) {
            nextAlarmTime = next;
        }
        Cursor c = db.rawQuery(CalendarAlerts.makeNextAlarmQuery(start, nextAlarmTime, now), null);
        try {
            int alarmTimeIndex = c.getColumnIndex("myAlarmTime");
            int eventIdIndex = c.getColumnIndex("eventId");
            int beginIndex = c.getColumnIndex("utc_begin");
            int endIndex = c.getColumnIndex("utc_end");
            int reminderIndex = c.getColumnIndex("reminder");
            while (c.moveToNext()) {
                long alarmTime = c.getLong(alarmTimeIndex);
                long eventId = c.getLong(eventIdIndex);
                long begin = c.getLong(beginIndex);
                long end = c.getLong(endIndex);
                int minutes = c.getInt(reminderIndex);
                Uri alertUri;
                int exists = CalendarAlerts.alarmExistsAndSnooseCheck(cr, eventId, begin);
                if (exists == CalendarAlerts.SNOOSE_ALARM) {
                    continue;
                } else if (exists == CalendarAlerts.ALARM_EXIST) {
                    alertUri = ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI,
                            CalendarAlerts.getIdByEventID(cr, eventId, begin));
                    CalendarAlerts.update(cr, alertUri, begin, end, alarmTime, minutes);
                } else {
                    alertUri = CalendarAlerts.insert(cr, eventId, begin, end, alarmTime, minutes);
                }
                Intent intent = new Intent(context, AlertReceiver.class);
                intent.setData(alertUri);
                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.EVENT_REMINDER");
                intent.putExtra("dtstart", begin);
                intent.putExtra("dtend", end);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime,
                        PendingIntent.getBroadcast(context, 0, intent, 0));
            }
        } finally {
            c.close();
        }
        CalendarAlerts.rescheduleMissedAlarms(cr, context, alarmManager);

        Intent check = new Intent("com.rentebex.sonyericsson.mail.intent.action.ALRAM_SCHEDULE");
        check.setClass(context, AlertReceiver.class);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime + DateUtils.MINUTE_IN_MILLIS,
                PendingIntent.getBroadcast(context, 0, check, PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
