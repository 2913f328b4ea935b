/*
 * Holds the shared vocabulary for calendar sync. It defines selection strings with ? placeholders
 * for the Calendar provider, projections with their column indices, and aliases for generic
 * sync-data columns. It also defines outgoing meeting flag bits and masks, extended-property
 * names, limits, millisecond durations, and helpers that add query parameters to Uris. Each
 * selection takes its arguments in the order its ? marks appear. The local time zone is the only
 * instance field; everything else is static.
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;

import java.util.TimeZone;

public class SyncModel {

    /**
     * Matches a top-level event, not an exception row (ORIGINAL_SYNC_ID is null), by server id and
     * calendar. The arguments are the server id, then the calendar id.
     */
    public static final String SERVER_ID_AND_CALENDAR_ID = Events._SYNC_ID + "=?"
                + " AND " + Events.ORIGINAL_SYNC_ID + " ISNULL" + " AND " + Events.CALENDAR_ID + "=?";

    /**
     * The same filter, keyed on the local row id instead of the server id.
     */
    public static final String EVENT_ID_AND_CALENDAR_ID = Events._ID + "=?"
        + " AND " + Events.ORIGINAL_SYNC_ID + " ISNULL" + " AND " + Events.CALENDAR_ID + "=?";

    /**
     * Picks modified exception rows, meaning those with an original_id, within one calendar.
     */
    public static final String DIRTY_EXCEPTION_IN_CALENDAR = "dirty=1 AND original_id NOTNULL AND calendar_id=?";

    /**
     * EVENT_SYNC_MARK is declared further down, but it is a constant expression, so its value is
     * already fixed here. The parentheses keep the OR inside the AND clauses.
     */
    public static final String DIRTY_OR_MARKED_TOP_LEVEL_IN_CALENDAR = "(dirty=1 OR "
        + SyncModel.EVENT_SYNC_MARK + "= 1) AND original_id ISNULL AND calendar_id=?";

    public static final String CALENDAR_SELECTION =
        Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?";
    public static final String ORIGINAL_EVENT_AND_CALENDAR =
        Events.ORIGINAL_SYNC_ID + "=? AND " + Events.CALENDAR_ID + "=?";
    static final String ORIGINAL_EVENT_AND_ACCOUNT =
        Events.ORIGINAL_SYNC_ID + "=? AND " + Events.ACCOUNT_NAME + "=? AND "
        + Events.ACCOUNT_TYPE + "=?";

    /**
     * With LIKE, SQLite compares the address case-insensitively for ASCII, and % or _ in the
     * argument act as wildcards.
     */
    public static final String EVENT_AND_EMAIL = Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + " LIKE ?";
    /**
     * RELATIONSHIP_ORGANIZER is an int appended as a literal, so only the event id is bound.
     */
    public static final String ATTENDEES_EXCEPT_ORGANIZER = Attendees.EVENT_ID + "=?"
        + " AND " + Attendees.ATTENDEE_RELATIONSHIP + "!=" + Attendees.RELATIONSHIP_ORGANIZER;

    public static final String EVENT_ID_AND_NAME = Attendees.EVENT_ID + "=? AND " + ExtendedProperties.NAME + "=?";

    public static final int BUSY_STATUS_FREE = 0;
    public static final int BUSY_STATUS_TENTATIVE = 1;
    public static final int BUSY_STATUS_BUSY = 2;
    public static final int BUSY_STATUS_OUT_OF_OFFICE = 3;
    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    public static final String[] ID_PROJECTION = new String[] {
            Events._ID
    };
    public static final String[] ORIGINAL_EVENT_PROJECTION = new String[] {
            Events.ORIGINAL_ID, Events._ID
    };

    public static final String EVENT_SYNC_VERSION = Events.SYNC_DATA4;

    /**
     * SYNC_DATA8 doubles as the mark tested against 1 by DIRTY_OR_MARKED_TOP_LEVEL_IN_CALENDAR.
     */
    public static final String EVENT_SYNC_MARK = Events.SYNC_DATA8;
    public static final String EVENT_SAVED_TIMEZONE_COLUMN = Events.SYNC_DATA1;

    public static final String[] ATTENDEE_STATUS_PROJECTION = new String[] {
            Attendees.ATTENDEE_STATUS
    };
    /**
     * Index into ATTENDEE_STATUS_PROJECTION, whose only column is the attendee status.
     */
    public static final int ATTENDEE_STATUS_COLUMN_STATUS = 0;

    public static final int CALENDAR_SELECTION_ID = 0;

    public static final String CLIENT_ID_SELECTION = Events.SYNC_DATA2 + "=?";

    public static final int FLAG_OUTGOING_MEETING_INVITE = 0x0010;

    public static final int FLAG_OUTGOING_MEETING_CANCEL = 0x0020;

    public static final int FLAG_OUTGOING_MEETING_ACCEPT = 0x0040;
    public static final int FLAG_OUTGOING_MEETING_DECLINE = 0x0080;
    public static final int FLAG_OUTGOING_MEETING_TENTATIVE = 0x0100;

    /**
     * 0x0010 | 0x0020 = 0x0030. PlatformCalendarUtilities treats any flag with either bit set as a
     * request and every other flag as a response.
     */
    public static final int FLAG_OUTGOING_MEETING_REQUEST_MASK =
        FLAG_OUTGOING_MEETING_INVITE | FLAG_OUTGOING_MEETING_CANCEL;

    /**
     * Covers all five outgoing bits: 0x0030 | 0x0040 | 0x0080 | 0x0100 = 0x01F0.
     */
    public static final int FLAG_OUTGOING_MEETING_MASK =
        FLAG_OUTGOING_MEETING_REQUEST_MASK |
        FLAG_OUTGOING_MEETING_ACCEPT |
        FLAG_OUTGOING_MEETING_DECLINE |
        FLAG_OUTGOING_MEETING_TENTATIVE;

    /**
     * The Java literal "\\" is a single backslash character.
     */
    public static final String ATTENDEE_TOKENIZER_DELIMITER = "\\";
    public static final String CATEGORY_TOKENIZER_DELIMITER = "\\";

    public static final String[] EXTENDED_PROPERTY_PROJECTION = new String[] {
        ExtendedProperties._ID
    };
    /**
     * Index of _ID in EXTENDED_PROPERTY_PROJECTION.
     */
    public static final int EXTENDED_PROPERTY_ID = 0;

    public static final String EXTENDED_PROPERTY_CATEGORIES = "categories";
    public static final String EXTENDED_PROPERTY_ATTENDEES = "attendees";
    public static final String EXTENDED_PROPERTY_ATTENDEES_REDACTED = "attendeesRedacted";
    public static final String EXTENDED_PROPERTY_DTSTAMP = "dtstamp";
    public static final String EXTENDED_PROPERTY_USER_ATTENDEE_STATUS = "userAttendeeStatus";
    public static final String EXTENDED_PROPERTY_UPSYNC_PROHIBITED = "upsyncProhibited";
    public static final String EXTENDED_PROPERTY_MEETING_STATUS = "meeting_status";

    public static final int MAX_SYNCED_ATTENDEES = 50;
    public static final int MAX_OPS_BEFORE_EXCEPTION_ATTENDEE_REDACTION = 500;

    /**
     * Durations are in milliseconds. DAYS is 86,400,000 and WEEKS is 604,800,000, both within int
     * range. Multiplying further can overflow an int, since four WEEKS is 2,419,200,000, unless
     * the value is widened to long first.
     */
    public static final int SECONDS = 1000;
    public static final int MINUTES = 60 * SECONDS;
    public static final int HOURS = 60 * MINUTES;
    public static final int DAYS = 24 * HOURS;
    public static final int WEEKS = 7 * DAYS;

    /**
     * A single prebuilt insert on Uri.EMPTY that carries no values and is shared by every user of
     * this class.
     */
    public static final ContentProviderOperation PLACEHOLDER_OPERATION =
            ContentProviderOperation
                .newInsert(Uri.EMPTY)
                .build();

    /**
     * A static monitor shared by all SyncModel users, so any code that synchronizes on it runs one
     * holder at a time.
     */
    public static final Object sSyncKeyLock = new Object();

    /**
     * Read once when each SyncModel is constructed, so that instance does not see a later change
     * to the default zone.
     */
    public final TimeZone mLocalTimeZone = TimeZone.getDefault();

    /** Sync id of an exception instance: the original event's sync id and the instance start time. */
    public static String makeExceptionSyncId(String serverId, String instanceId) {
        // For server id s1 and instance id 1700 this yields s1_1700.
        return serverId + "_" + instanceId;
    }

    /**
     * Adds caller_is_syncadapter=true plus the account name and type. The Calendar provider
     * expects all three together for sync-adapter access, and the caller supplies the type string.
     */
    public static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    static Uri asBatchAdapter(Uri uri) {
        // Only appends BATCH=1. The three EasCalendar Uris below are built with it once, at class
        // initialization.
        return uri.buildUpon().appendQueryParameter("BATCH", "1")
                .build();
    }

    static final Uri RENTEBEX_EVENTS_URI = asBatchAdapter(EasCalendar.Events.CONTENT_URI);
    static final Uri RENTEBEX_ATTENDEES_URI = asBatchAdapter(EasCalendar.EasAttendees.CONTENT_URI);
    static final Uri RENTEBEX_EXCEPTIONS_URI = asBatchAdapter(EasCalendar.Exceptions.CONTENT_URI);
}
