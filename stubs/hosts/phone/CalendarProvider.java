/*
 * Stand-in for the phone's own calendar provider (CalendarContract, authority com.android.calendar),
 * used by providers/sync_calendar, the calendar sync adapter, engine/SyncEngineService and the
 * meeting mail builders. Not the platform provider: calendars, events, attendees, reminders and
 * extended properties in SQLite, with the columns the app's code reads and writes; events are
 * returned with their calendar's account. Instances are not served (the code queries none). Runs
 * and tests register it with hosts.Hosts.register().
 */
package hosts.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider extends PhoneProvider {

    /** Tables by URI path; an odd match code is a single row. */
    private static final String[] TABLES = {
        "calendars", "events", "attendees", "reminders", "extendedproperties"
    };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            sMatcher.addURI(CalendarContract.AUTHORITY, TABLES[i], 2 * i);
            sMatcher.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private static final String SYNC_STATE = "dirty INTEGER NOT NULL DEFAULT 0,"
            + " deleted INTEGER NOT NULL DEFAULT 0, mutators TEXT";

    @Override
    protected String databaseName() {
        return "phone_calendar.db";
    }

    @Override
    protected String[] schema() {
        StringBuilder calSync = new StringBuilder();
        StringBuilder eventSync = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            calSync.append(", cal_sync").append(i).append(" TEXT");
            eventSync.append(", sync_data").append(i).append(" TEXT");
        }
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                    + " _sync_id TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_color_index TEXT, calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1,"
                    + " sync_events INTEGER NOT NULL DEFAULT 0, calendar_location TEXT, calendar_timezone TEXT,"
                    + " ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER NOT NULL DEFAULT 1,"
                    + " canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0,"
                    + " maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1',"
                    + " allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2', "
                    + SYNC_STATE + calSync + ")",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, _sync_id TEXT,"
                    + " uid2445 TEXT, title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER,"
                    + " eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
                    + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT,"
                    + " allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0,"
                    + " availability INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                    + " hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT,"
                    + " exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER,"
                    + " originalAllDay INTEGER, lastDate INTEGER, lastSynced INTEGER DEFAULT 0,"
                    + " hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0,"
                    + " guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
                    + " organizer TEXT, isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT, "
                    + SYNC_STATE + eventSync + ")",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER,"
                    + " attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL,"
                    + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL,"
                    + " name TEXT, value TEXT)",
            // Events with their calendar's account, as the platform returns them.
            "CREATE VIEW view_events AS SELECT events.*, c.account_name AS account_name,"
                    + " c.account_type AS account_type, c.calendar_displayName AS calendar_displayName,"
                    + " c.calendar_color AS calendar_color, c.calendar_access_level AS calendar_access_level,"
                    + " c.ownerAccount AS ownerAccount, c.visible AS visible"
                    + " FROM events JOIN calendars c ON c._id = events.calendar_id",
        };
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        return TABLES[match / 2];
    }

    private static boolean isEvents(int match) {
        return match / 2 == 1;
    }

    private static boolean isEventChild(int match) {
        return match / 2 >= 2;
    }

    /** Calendars and events are limited to the account a sync adapter names in the URI. */
    private static String selection(Uri uri, int match, String selection) {
        selection = withId(uri, match % 2 == 1, selection);
        if (match / 2 == 0) {
            return withAccount(uri, selection);
        }
        if (isEvents(match)) {
            String account = withAccount(uri, null);
            if (account != null) {
                selection = and("calendar_id IN (SELECT _id FROM calendars WHERE " + account + ")", selection);
            }
        }
        return selection;
    }

    /**
     * The rows a write picks. Events are picked through the view, so a selection may name their
     * calendar's account, as the platform allows.
     */
    private String writeSelection(Uri uri, int match, String selection, String[] args) {
        selection = selection(uri, match, selection);
        return isEvents(match) ? inList("_id", ids("view_events", "_id", selection, args)) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        String table = isEvents(match) ? "view_events" : table(match);
        return notifying(db().query(table, projection, selection(uri, match, selection), selectionArgs,
                null, null, sortOrder), uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        long id;
        if (isEventChild(match)) {
            // Attendee rows go in as given; the platform also copies the status of the attendee
            // whose email is the calendar's owner account into the event's selfAttendeeStatus,
            // which this stub leaves alone.
            id = db().insert(table(match), null, values);
            eventChanged(uri, new long[] {values.getAsLong("event_id")});
        } else {
            // An event goes in as given: the platform refuses one without a calendar id, a start
            // time or a time zone, and fills in its lastDate from the start, end or duration,
            // while this stub checks nothing and leaves lastDate unset.
            id = db().insert(table(match), null, dirtyUnlessSyncAdapter(uri, values));
        }
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        selection = writeSelection(uri, match, selection, selectionArgs);
        if (isEvents(match)) {
            selectionArgs = null;
        }
        int count;
        if (isEventChild(match)) {
            long[] events = ids(table(match), "event_id", selection, selectionArgs);
            count = db().update(table(match), values, selection, selectionArgs);
            eventChanged(uri, events);
        } else {
            count = db().update(table(match), dirtyUnlessSyncAdapter(uri, values), selection, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        selection = writeSelection(uri, match, selection, selectionArgs);
        if (isEvents(match)) {
            selectionArgs = null;
        }
        int count;
        if (isEventChild(match)) {
            long[] events = ids(table(match), "event_id", selection, selectionArgs);
            count = db().delete(table(match), selection, selectionArgs);
            eventChanged(uri, events);
        } else if (isSyncAdapter(uri)) {
            long[] ids = ids(table(match), "_id", selection, selectionArgs);
            if (isEvents(match)) {
                deleteEventRows(ids);
            } else {
                deleteEventRows(ids("events", "_id", inList("calendar_id", ids), null));
            }
            count = db().delete(table(match), inList("_id", ids), null);
        } else {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db().update(table(match), deleted, selection, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    /** Removes events, their exceptions and the rows that hang on them. */
    private void deleteEventRows(long[] eventIds) {
        long[] exceptions = ids("events", "_id", inList("original_id", eventIds), null);
        for (long[] ids : new long[][] {eventIds, exceptions}) {
            for (int t = 2; t < TABLES.length; t++) {
                db().delete(TABLES[t], inList("event_id", ids), null);
            }
            db().delete("events", inList("_id", ids), null);
        }
    }

    /**
     * After attendees, reminders or extended properties change: the events say whether they have
     * alarms and extended properties, and turn dirty unless the sync adapter wrote.
     */
    private void eventChanged(Uri uri, long[] eventIds) {
        if (eventIds.length == 0) {
            return;
        }
        db().execSQL("UPDATE events SET"
                + " hasAlarm = EXISTS (SELECT 1 FROM reminders WHERE event_id = events._id),"
                + " hasExtendedProperties = EXISTS (SELECT 1 FROM extendedproperties WHERE event_id = events._id),"
                + " dirty = " + (isSyncAdapter(uri) ? "dirty" : "1")
                + " WHERE " + inList("_id", eventIds));
        getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null,
                !isSyncAdapter(uri));
    }
}
