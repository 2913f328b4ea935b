/*
 * Writes calendar events held in the EAS tables of EasCalendar into the Android CalendarContract
 * provider, acting as a sync adapter for the account. Static factories copy an EAS event row, its
 * attendees and its exceptions into ContentValues and build an instance. When
 * Utils.isBuildInCalendarApp is false they return a FakePlatformCalendarOperation instead.
 * Construction runs setup, which finds or creates the calendar for the event's folder_id. The sync
 * entry points map EAS ids to platform rows through _SYNC_ID and call syncOperation. It queues the
 * event insert or update first, then the attendees, exceptions and extended properties tied to it,
 * and applies them all in one batch.
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.PlatformAssociateOperation;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtilities;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtils;
import com.rentebex.sonyericsson.mail.providers.helper.TranslateRecurrence;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * PlatformCalendarOperation, writes synced EAS calendar events into the platform calendar provider.
 *
 */
public class PlatformCalendarOperation extends PlatformAssociateOperation {
    /**
     * Log tag for warnings and batch errors, also passed to EasSettings.Eventlog.e when a sync
     * entry point catches an exception.
     */
    public static final String TAG = "BuildInCalendarOperation";
    /**
     * Exception-handling modes read by syncOperation. UNKNOWN_MODE, the default, replaces every
     * exception row of an existing event. EXCEPTION_MODE lets exceptionParser update matching
     * exception rows in place. EXCEPTION_ANO_CHANGE_MODE leaves the existing exception rows
     * untouched.
     */
    public static final int UNKNOWN_MODE = 0;
    public static final int EXCEPTION_MODE = 1;
    public static final int EXCEPTION_ANO_CHANGE_MODE = 2;

    /**
     * Matches a calendar row by owning account name, account type and _SYNC_ID. getCalendarId
     * binds the EAS folder id as the third argument, so the calendar is the one whose _SYNC_ID
     * holds that folder id.
     */
    public static final String CALENDAR_SELECTION =
        Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=? AND " + Events._SYNC_ID + "=?";
    /**
     * Column index of Calendars._ID in the single-column projection used by getCalendarId.
     */
    private static final int CALENDAR_SELECTION_ID = 0;

    /**
     * All-day events are stored in this zone; setTimeRelatedValues writes its ID into
     * EVENT_TIMEZONE for them.
     */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Platform Calendars row id. It stays -1 until setup finds or creates the calendar, and
     * syncOperation and exceptionParser write nothing while it is negative.
     */
    private long mCalendarId = -1;

    /**
     * EAS event columns keyed by EAS names such as dtstart, timezone and folder_id. When null,
     * syncOperation only logs a warning.
     */
    private final ContentValues mValues;
    /**
     * Raw EAS attendee rows with keys email, name, status and type; translateBuildInAttendee
     * converts them to CalendarContract attendee columns.
     */
    private final ContentValues[] mAttendees;
    /**
     * EAS exception rows for the event, or null when there are none or when the factory chose to
     * keep the existing exceptions.
     */
    private final ContentValues[] mExceptions;
    /**
     * One of the *_MODE constants; only the six-argument constructor changes it from UNKNOWN_MODE.
     */
    private int mExceptionMode = UNKNOWN_MODE;
    private ContentResolver mContentResolver;
    /**
     * Device default zone captured at construction. It is used when an EAS timezone string cannot
     * be converted, and for all-day events that are neither recurring nor exceptions.
     */
    private TimeZone mLocalTimeZone;
    /**
     * Account address. It serves as the calendar account name and as the sync-adapter account, and
     * identifies the user among the organizer and attendees.
     */
    private final String mAccountAddress;

    /**
     * Stores the inputs and then runs setup with the event's folder_id, so the calendar lookup or
     * creation happens during construction and mCalendarId is fixed for the life of the instance.
     * A null values leaves folderId null, and setup then does nothing.
     */
    protected PlatformCalendarOperation(ContentResolver cr
            , ContentValues values
            , ContentValues[] attendees
            , ContentValues[] exceptions
            , String mailAddress){
        mContentResolver = cr;
        mLocalTimeZone = TimeZone.getDefault();
        mAttendees = attendees;
        mExceptions = exceptions;
        mValues = values;
        mAccountAddress = mailAddress;
        String folderId = null;
        if (values != null) {
            folderId = values.getAsString("folder_id");
        }
        setup(mContentResolver, mailAddress, folderId);
    }

    /**
     * Chooses the writer. When Utils.isBuildInCalendarApp reports false for this resolver, a
     * FakePlatformCalendarOperation built from only the resolver and address is returned, and the
     * values, attendees and exceptions are not passed on.
     */
    public static PlatformCalendarOperation createOperation(
            ContentResolver cr
            , ContentValues values
            , ContentValues[] attendees
            , ContentValues[] exceptions
            , String mailAddress) {
        return !Utils.isBuildInCalendarApp(cr) ? new FakePlatformCalendarOperation(cr, mailAddress) :
            new PlatformCalendarOperation(cr, values, attendees, exceptions, mailAddress);
    }

    /**
     * Builds an instance without event data; the same Fake substitution applies when
     * Utils.isBuildInCalendarApp is false.
     */
    public static PlatformCalendarOperation createDatabaseEmptyOperation(
            ContentResolver cr
            , String accountName) {
        return !Utils.isBuildInCalendarApp(cr) ? new FakePlatformCalendarOperation(cr, accountName) :
            new PlatformCalendarOperation(cr, accountName);
    }

    /**
     * Loads EAS event platformEventId and the single EAS exception exceptionId, and returns an
     * EXCEPTION_MODE instance. Syncing it updates a platform exception row that has the same
     * exception sync id, or inserts one. Returns null when the event row is missing, and the
     * cursor is closed in every case.
     */
    public static PlatformCalendarOperation createExceptionDatabaseOperation(
            ContentResolver cr
            , String mailAddress
            , long platformEventId
            , long exceptionId) {
        if (!Utils.isBuildInCalendarApp(cr)) return new FakePlatformCalendarOperation(cr, mailAddress);
        PlatformCalendarOperation op = null;
        ContentValues values = null;
        ContentValues[] exceptions = null;
        ContentValues[] attendees = null;
        // The whole EAS event row is copied with every column read as a string. Later getAsInteger
        // calls on mValues therefore parse those strings.
        Cursor cursor = cr.query(ContentUris.withAppendedId(
                    EasCalendar.Events.CONTENT_URI, platformEventId), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                values = new ContentValues();
                dbMapping(cursor, values);
                exceptions = getException(cr, exceptionId);
                attendees = getAttendees(cr, platformEventId);
                op = new PlatformCalendarOperation(cr, values, attendees, exceptions, mailAddress, EXCEPTION_MODE);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return op;
    }

    /**
     * Like createExceptionDatabaseOperation, but passes no exceptions and
     * EXCEPTION_ANO_CHANGE_MODE. Syncing the parent event then leaves its platform exception rows
     * as they are.
     */
    public static PlatformCalendarOperation createNoChangeAllExceptionDatabaseOperation(
            ContentResolver cr
            , String mailAddress
            , long platformEventId) {
        if (!Utils.isBuildInCalendarApp(cr)) return new FakePlatformCalendarOperation(cr, mailAddress);
        PlatformCalendarOperation op = null;
        ContentValues values = null;
        ContentValues[] attendees = null;
        Cursor cursor;
        cursor = cr.query(ContentUris.withAppendedId(
                    EasCalendar.Events.CONTENT_URI, platformEventId), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                values = new ContentValues();
                dbMapping(cursor, values);
                attendees = getAttendees(cr, platformEventId);
                op = new PlatformCalendarOperation(cr, values, attendees, null, mailAddress, EXCEPTION_ANO_CHANGE_MODE);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return op;
    }

    /**
     * Loads EAS event platformEventId with all its attendees and exceptions and returns an
     * UNKNOWN_MODE instance. Syncing it deletes and re-inserts the platform exception rows of an
     * existing event. Returns null when the event row is not found.
     */
    public static PlatformCalendarOperation createDatabaseOperation(
            ContentResolver cr
            , String mailAddress
            , long platformEventId) {
        if (!Utils.isBuildInCalendarApp(cr)) return new FakePlatformCalendarOperation(cr, mailAddress);
        PlatformCalendarOperation op = null;
        ContentValues values = null;
        ContentValues[] exceptions = null;
        ContentValues[] attendees = null;
        Cursor cursor;
        cursor = cr.query(ContentUris.withAppendedId(
                    EasCalendar.Events.CONTENT_URI, platformEventId), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                values = new ContentValues();
                dbMapping(cursor, values);
                attendees = getAttendees(cr, platformEventId);
                exceptions = getExceptions(cr, platformEventId);
                op = new PlatformCalendarOperation(cr, values, attendees, exceptions, mailAddress);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return op;
    }

    /**
     * Returns every EAS exception row whose event_id equals platformEventId, in cursor order. It
     * returns null rather than an empty array when there are none, and syncOperation reads null as
     * having no exceptions.
     */
    private static ContentValues[] getExceptions(ContentResolver cr, long platformEventId) {
        ContentValues[] exceptions = null;
        Cursor cursor = cr.query(EasCalendar.Exceptions.CONTENT_URI,
                null, "event_id=" + platformEventId, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                exceptions = new ContentValues[cursor.getCount()];
                int index = 0;
                do {
                    exceptions[index] = new ContentValues();
                    dbMapping(cursor, exceptions[index]);
                    index++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return exceptions;
    }

    /**
     * Returns a one-element array holding EAS exception exceptionId, or null when no such row is
     * found.
     */
    private static ContentValues[] getException(ContentResolver cr, long exceptionId) {
        ContentValues[] exceptions = null;
        Cursor cursor = cr.query(ContentUris.withAppendedId(
                    EasCalendar.Exceptions.CONTENT_URI, exceptionId),
                null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues item = new ContentValues();
                do {
                    dbMapping(cursor, item);
                } while (cursor.moveToNext());
                exceptions = new ContentValues[] { item };
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return exceptions;
    }

    /**
     * Returns the EAS attendee rows for the event in cursor order, or null when there are none.
     * The keys are the EAS column names that translateBuildInAttendee and isExistAccountInAttendee
     * read.
     */
    private static ContentValues[] getAttendees(ContentResolver cr, long platformEventId) {
        ContentValues[] attendees = null;
        Cursor cursor = cr.query(EasCalendar.EasAttendees.CONTENT_URI,
                null, "event_id=" + platformEventId, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                attendees = new ContentValues[cursor.getCount()];
                int index = 0;
                do {
                    attendees[index] = new ContentValues();
                    dbMapping(cursor, attendees[index]);
                    index++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return attendees;
    }

    /**
     * Copies each column of the cursor's current row into item under its column name, reading
     * every value with getString. A SQL NULL is stored as a key with a null value, which
     * isExistKey treats as absent.
     */
    private static void dbMapping(Cursor cursor, ContentValues item) {
        String name;
        for (int i = 0, size = cursor.getColumnCount(); i < size; i++) {
            name = cursor.getColumnName(i);
            item.put(name, cursor.getString(i));
        }
    }

    /**
     * Just set up platform calendar when database is empty.
     * @param cr     handle
     * @param mailAddress account address
     */
    protected PlatformCalendarOperation(ContentResolver cr, String mailAddress) {
        // values, attendees and exceptions are all null, so no folder id reaches setup and
        // mCalendarId keeps its initial -1.
        this(cr, null, null, null, mailAddress);
    }

    protected PlatformCalendarOperation(ContentResolver cr
            , ContentValues values
            , ContentValues[] attendees
            , ContentValues[] exceptions
            , String mailAddress
            , int exceptionMode) {
        // Delegates to the main constructor, which has already run setup, and only then replaces
        // the default UNKNOWN_MODE.
        this(cr, values, attendees, exceptions, mailAddress);
        mExceptionMode = exceptionMode;
    }

    /**
     * Deletes the platform events for the EAS rows that selection and whereArgs match on
     * EasCalendar.Events.CONTENT_SERVER_URI. Each EAS _id is looked up as a platform _SYNC_ID.
     * When found, the batch deletes that event and every row whose ORIGINAL_SYNC_ID equals it. EAS
     * rows without a platform counterpart are skipped, and all deletions run in one batch after
     * the loop.
     */
    @Override
    public void syncDeleteOperation(String selection, String[] whereArgs) {

        Cursor cursor = mContentResolver.query(
                EasCalendar.Events.CONTENT_SERVER_URI,
                new String[] { "_id" },
                selection, whereArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                long syncId;
                long eventId;
                CalendarOperations ops = new CalendarOperations();
                do {
                    // The EAS row _id, which syncOperation stored as the platform _SYNC_ID when
                    // the event was written.
                    syncId = cursor.getLong(0);
                    Cursor syncIdCursor = mContentResolver.query(
                            CalendarContract.Events.CONTENT_URI,
                            new String[] { CalendarContract.Events._ID },
                            Events._SYNC_ID + "='" + syncId + "'", null, null);
                    try {
                        if (syncIdCursor != null && syncIdCursor.moveToFirst()) {
                            eventId = syncIdCursor.getLong(0);
                            ops.delete(eventId, Long.toString(syncId));
                        }
                    } finally {
                        if (syncIdCursor != null) syncIdCursor.close();
                    }
                } while (cursor.moveToNext());
                // Runs only when the outer query returned at least one row; execute itself also
                // skips an empty batch.
                ops.execute();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Inserts a new platform event for EAS row id; the platform id -1 selects the insert path in
     * syncOperation. Any exception from building the batch, such as a malformed or missing dtstart
     * string, is logged and swallowed so the caller continues.
     */
    @Override
    public void syncInsertOperation(long id) {
        try {
            this.syncOperation(id, -1);
        } catch (Exception e) {
            EasSettings.Eventlog.e(mContentResolver, TAG, "syncInsertOperation : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Updates the platform event of every EAS row that selection and whereArgs match on
     * EasCalendar.Events.CONTENT_URI. EAS rows without a platform event of the same _SYNC_ID are
     * not inserted here. Each match runs syncOperation with this instance's mValues, attendees and
     * exceptions, and a failure on one row is logged without stopping the loop.
     */
    @Override
    public void syncUpdateOperation(String selection, String[] whereArgs) {
        Cursor cursor = mContentResolver.query(
                EasCalendar.Events.CONTENT_URI,
                new String[] { "_id" },
                selection, whereArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                long id = 0;
                do {
                    id = cursor.getLong(0);
                    // Finds the platform event whose _SYNC_ID is this EAS id; only the first
                    // matching row is used.
                    Cursor eventCursor = mContentResolver.query(CalendarContract.Events.CONTENT_URI,
                            new String[] {
                                    CalendarContract.Events._ID,},
                                    Events._SYNC_ID + "='" + id + "'",
                                    null, null);
                    try {
                        if (eventCursor != null && eventCursor.moveToFirst()) {
                            long platformId = eventCursor.getLong(0);
                            try {
                                this.syncOperation(id, platformId);
                            } catch (Exception e) {
                                EasSettings.Eventlog.e(mContentResolver, TAG, "syncUpdateOperation : " + e.toString());
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        if (eventCursor != null) eventCursor.close();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Removes an event locally by EAS id. With localExceptionStart, only that occurrence is
     * cancelled: a cancelled row flagged as deleted is written under the exception sync id,
     * replacing any row that already has that id. Without it, the event row and all rows whose
     * ORIGINAL_SYNC_ID is the sync id are deleted directly through the resolver rather than in a
     * batch.
     */
    public void syncLocalDeleteOperation(long syncId, String localExceptionStart) {
        String uid = Long.toString(syncId);
        if (!TextUtils.isEmpty(localExceptionStart)) {
            // The exception sync id is built with SyncModel.makeExceptionSyncId from the parent id
            // and the instance start, the same call exceptionParser uses for the ids it writes.
            uid = SyncModel.makeExceptionSyncId(uid, localExceptionStart);
            Cursor syncIdCursor = mContentResolver.query(
                    ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, syncId),
                    new String[] {
                            "timezone",
                            "allday",
                            "dtstart",
                            "dtend",
                            "title",
                            "folder_id",
                    }, null, null, null);
            try {
                if (syncIdCursor != null && syncIdCursor.moveToFirst()) {
                    String tzStr = syncIdCursor.getString(0);
                    int allDay = syncIdCursor.getInt(1);
                    String pStartTime = syncIdCursor.getString(2);
                    String pEndTime = syncIdCursor.getString(3);
                    String title = syncIdCursor.getString(4);
                    String folderId = syncIdCursor.getString(5);
                    // The calendar is looked up again from the EAS row's folder_id instead of
                    // using mCalendarId; a missing calendar gives -1.
                    long id = getCalendarId(mContentResolver, mAccountAddress, folderId);

                    ContentValues values = new ContentValues();

                    // Removing any existing row for this instance first means the insert below
                    // does not leave two rows with the same exception sync id.
                    if (isHasException(uid)) {
                        mContentResolver.delete(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"),
                                Events._SYNC_ID + "='" + uid + "'", null);
                    }
                    values.put(Events.STATUS, Events.STATUS_CANCELED);
                    values.put(Events.CALENDAR_ID, id);
                    values.put(Events.TITLE, title);
                    values.put(Events._SYNC_ID, uid);
                    values.put(Events.DELETED, 1);
                    // ORIGINAL_SYNC_ID ties the cancelled row to its parent, so the parent
                    // deletion by ORIGINAL_SYNC_ID in the else branch also removes it.
                    values.put(Events.ORIGINAL_SYNC_ID, syncId);
                    // A timezone string that CalendarUtilities cannot convert falls back to the
                    // device zone.
                    TimeZone timeZone = CalendarUtilities.tziStringToTimeZone(tzStr);
                    if (timeZone == null) timeZone = mLocalTimeZone;
                    values.put(Events.EVENT_TIMEZONE, timeZone.getID());

                    // When the parent lacks a start or end, pEndTime becomes the instance start,
                    // giving a cancelled row whose end equals its start.
                    if (TextUtils.isEmpty(localExceptionStart) || TextUtils.isEmpty(pStartTime)
                            || TextUtils.isEmpty(pEndTime)) {
                        localExceptionStart = pEndTime = localExceptionStart;
                    } else {
                        // The cancelled instance keeps the parent's length: its end is the
                        // instance start plus (parent dtend - parent dtstart). For example, a
                        // parent running 10:00 to 11:30 gives 5,400,000 ms, so an instance
                        // starting at 14:00 ends at 15:30, written back with format2445.
                        Time time = new Time();
                        time.parse(pStartTime);
                        long sTime = time.toMillis(true);
                        time.parse(pEndTime);
                        long eTime = time.toMillis(true);
                        long duration = eTime - sTime;

                        if (!TextUtils.isEmpty(localExceptionStart)) {
                            time.parse(localExceptionStart);
                            time.set(time.toMillis(true) + duration);
                            pEndTime = time.format2445();
                        }
                    }
                    values.put(Events.ORIGINAL_ALL_DAY, allDay);
                    values.put(Events.ALL_DAY, allDay);
                    // ORIGINAL_INSTANCE_TIME together with ORIGINAL_ALL_DAY makes
                    // setTimeRelatedValues treat this row as an exception. For all-day events it
                    // converts the instance time to a UTC all-day time.
                    values.put(Events.ORIGINAL_INSTANCE_TIME, parseDateTimeToMillis(localExceptionStart));

                    this.setTimeRelatedValues(values, parseDateTimeToMillis(localExceptionStart),
                            parseDateTimeToMillis(pEndTime), allDay);
                    mContentResolver.insert(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"), values);
                }
            } finally {
                if (syncIdCursor != null) syncIdCursor.close();
            }
        } else {
            // Deletes the parent row by its sync id, then every row whose ORIGINAL_SYNC_ID is that
            // id, including cancelled rows written by the branch above.
            mContentResolver.delete(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"),
                    Events._SYNC_ID + "='" + uid + "'", null);
            mContentResolver.delete(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"),
                    Events.ORIGINAL_SYNC_ID + "='" + uid + "'", null);
        }
    }

    /**
     * Reports whether the platform provider, queried through the sync-adapter URI, has any event
     * whose _SYNC_ID equals localUID.
     */
    private boolean isHasException(String localUID) {
        boolean result = false;
        Cursor syncIdCursor = mContentResolver.query(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"),
                new String[] {
                        Events._ID,
                }, Events._SYNC_ID + "='" + localUID + "'", null, null);
        if (syncIdCursor != null) {
            try {
                if (syncIdCursor.moveToFirst()) {
                    result = true;
                }
            } finally {
                syncIdCursor.close();
            }
        }
        return result;
    }

    /**
     * Builds and applies one batch that writes mValues as a platform event: an insert when
     * platformId is negative, otherwise an update of that row. createOperationEvent goes in first
     * through newEvent, so later attendee, organizer and extended-property inserts can
     * back-reference its batch index. Next come deletions of old attendee and exception rows, then
     * exceptions, meeting status, attendees, categories and dtstamp. Nothing is queued if the
     * values fail isValidEventValues, unless the EAS row had no timezone.
     */
    private void syncOperation(long id, long platformId) {
        CalendarOperations operations = new CalendarOperations();
        // Requires setup to have found or created a calendar, with event values and account both
        // present; otherwise only a warning is logged.
        if (mCalendarId >= 0 && mValues != null && mAccountAddress != null) {
            boolean bIsOriginalRowValid = true;
            final String validTimeZone = mValues.getAsString("timezone");
            if (TextUtils.isEmpty(validTimeZone)) {
                // Without a time zone only an existing platform event can be updated
                if (platformId < 0) {
                    Log.w(TAG, "ignore item");
                    return;
                }
                // Without a timezone the event's own fields, times and rrule are not rewritten.
                // The update touches only calendar id, attendee flag, SYNC_DATA2, sync id and
                // availability, and the validity check below is skipped.
                bIsOriginalRowValid = false;
            }
            ContentValues cv = new ContentValues();
            cv.put(Events.CALENDAR_ID, mCalendarId);
            cv.put(Events.HAS_ATTENDEE_DATA, 0);
            // Placeholder value, replaced by the EAS uid when the full row is written;
            // isValidEventValues requires SYNC_DATA2 on non-exception rows.
            cv.put(Events.SYNC_DATA2, "0");
            // The platform _SYNC_ID is the EAS row id; every lookup from an EAS row to its
            // platform row in this class relies on it.
            cv.put(Events._SYNC_ID, id);
            String organizerEmail = mValues.getAsString("organizer_email");
            long startTime = 0;
            long endTime = 0;
            int allDay = 0;
            // busyStatus defaults to 1 when the EAS row has none. Availability is written only
            // when a value exists, and busyStatus also drives the user's attendee status later.
            int busyStatus = 1;
            if (mValues.containsKey("busy_status")
                    && mValues.getAsString("busy_status") != null) {
                busyStatus = mValues.getAsInteger("busy_status");
                cv.put(Events.AVAILABILITY, mappingBusyStatus(busyStatus));
            }
            int visibility = 0;
            if (mValues.containsKey("sensitivity")
                    && mValues.getAsString("sensitivity") != null) {
                visibility = mValues.getAsInteger("sensitivity");
            }
            // Handle organizer
            Integer meetingStatus = null;
            if (mValues.containsKey("meeting_status")
                    && mValues.getAsString("meeting_status") != null) {
                meetingStatus = mValues.getAsInteger("meeting_status");
                // For meeting status 0, 1 or 9, if the account is neither the organizer nor listed
                // among the raw attendees, the account is recorded as organizer; selfOrganizer
                // below then becomes true.
                if (meetingStatus == 1
                        || meetingStatus == 0
                        || meetingStatus == 9) {
                    if (!mAccountAddress.equalsIgnoreCase(organizerEmail)
                            && !isExistAccountInAttendee(mAttendees)) {
                        organizerEmail = mAccountAddress;
                    }
                }
            }
            if (mValues.containsKey("allday")
                    && mValues.getAsString("allday") != null) {
                allDay = mValues.getAsInteger("allday");
            }
            // selfOrganizer uses an exact, case-sensitive comparison of the account and the
            // organizer email.
            boolean selfOrganizer = mAccountAddress.equals(organizerEmail);
            if (bIsOriginalRowValid) {
                // Converts the EAS timezone string; if CalendarUtilities returns null, the zone
                // captured at construction is used.
                TimeZone timeZone = CalendarUtilities.tziStringToTimeZone(validTimeZone);
                if (timeZone == null) timeZone = mLocalTimeZone;
                cv.put(Events.EVENT_TIMEZONE, timeZone.getID());
                // dtstart and dtend are parsed by parseDateTimeToMillis from fixed character
                // positions. A missing or too-short string throws, and the sync entry points catch
                // and log the exception.
                startTime = parseDateTimeToMillis(mValues.getAsString("dtstart"));
                endTime = parseDateTimeToMillis(mValues.getAsString("dtend"));
                String rrule = null;
                // For recurring events the EAS recurrence columns are translated to an RRULE. When
                // the interval is 1, the text INTERVAL=1; is removed from the rule string.
                if (CalendarUtils.isRecurrenceEvent(mValues)) {
                    rrule = TranslateRecurrence.toGoogleRecurrence(mValues);
                    if (mValues.containsKey("recurrence_interval")
                            && mValues.getAsInteger("recurrence_interval") != null) {
                        int recuInterval = mValues.getAsInteger("recurrence_interval");
                        if (recuInterval == 1 && !TextUtils.isEmpty(rrule)) {
                            rrule = rrule.replace("INTERVAL=1;", "");
                        }
                    }
                }
                // ALL_DAY is stored here and later copied by exceptionParser into each exception's
                // ORIGINAL_ALL_DAY. setTimeRelatedValues itself reads only its allDay argument.
                cv.put(Events.ALL_DAY, allDay);
                cv.put(Events.SYNC_DATA2, mValues.getAsString("uid"));
                cv.put(Events.TITLE, mValues.getAsString("title"));
                cv.put(Events.EVENT_LOCATION, mValues.getAsString("eventLocation"));
                cv.put(Events.DESCRIPTION, mValues.getAsString("description"));
                cv.put(Events.ORGANIZER, organizerEmail);
                cv.put(Events.ACCESS_LEVEL, encodeVisibility(visibility));
                if (!TextUtils.isEmpty(rrule)) {
                    cv.put(Events.RRULE, rrule);
                }
                // Called after EVENT_TIMEZONE and RRULE are in place because it reads both. It
                // writes DTSTART and either DURATION for recurring rows or DTEND otherwise, and
                // moves all-day events to UTC.
                this.setTimeRelatedValues(cv, startTime, endTime, allDay);
            }

            // attendeeCvs stays null when EAS sent no attendees; later steps read null as having
            // no attendee rows to write.
            ArrayList<ContentValues> attendeeCvs = null;
            if (mAttendees != null && mAttendees.length > 0) {
                attendeeCvs = translateBuildInAttendee(mAttendees);
                cv.put(Events.HAS_ATTENDEE_DATA, 1);
                // When someone else organizes and meeting status is 3 or higher, the account is
                // appended as a required attendee if the translated list lacks it. The attendee
                // loop below then stores the user's status on that row.
                if (!selfOrganizer
                        && meetingStatus != null && meetingStatus >= 3) {
                    boolean existSelfInAttendeeList = false;
                    String email2 = null;
                    for (ContentValues attendValue : attendeeCvs) {
                        email2 = attendValue.getAsString("attendeeEmail");
                        if (!TextUtils.isEmpty(email2)) {
                            email2 = email2.toLowerCase();
                            if (email2.equalsIgnoreCase(mAccountAddress)) {
                                existSelfInAttendeeList = true;
                                break;
                            }
                        }
                    }
                    if (!existSelfInAttendeeList) {
                        addInviteToAttendees(attendeeCvs, mAccountAddress, mAccountAddress);
                    }
                }
            }

            // Rows without a timezone skip validation, because they carry only the few update
            // columns set above.
            if (!bIsOriginalRowValid || isValidEventValues(cv)) {
                // newEvent returns the batch index of the event operation; back-referenced inserts
                // queued later resolve to the new event's id through it.
                int eventIndex = operations.newEvent(createOperationEvent(cv, platformId));
                if (eventIndex >= 0) {
                    // For an existing event, old attendee rows are deleted before new ones are
                    // inserted. A partial update keeps the organizer row, because the organizer is
                    // re-added only when the full row is written.
                    if (platformId > 0) {
                        if (bIsOriginalRowValid) {
                            operations.add(ContentProviderOperation.newDelete(
                                    SyncModel.asSyncAdapter(Attendees.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                                    .withSelection(Attendees.EVENT_ID + "=?",
                                            new String[] { Long.toString(platformId) }).build());
                        } else {
                            operations.add(ContentProviderOperation.newDelete(
                                    SyncModel.asSyncAdapter(Attendees.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                                    .withSelection(Attendees.EVENT_ID + "=? AND "
                                            + Attendees.ATTENDEE_RELATIONSHIP + "!=" + Attendees.RELATIONSHIP_ORGANIZER,
                                            new String[] { Long.toString(platformId) }).build());
                        }
                    }
                    if (bIsOriginalRowValid) {
                        // The organizer is inserted as an accepted, required attendee: by back
                        // reference for a new event, or with the platform id for an existing one.
                        addOrganizerToAttendees(operations, platformId, organizerEmail, organizerEmail);
                    }
                    // With exceptions, UNKNOWN_MODE clears an existing event's exception rows and
                    // inserts every given exception, while EXCEPTION_MODE acts only on an existing
                    // event. Without exceptions, a full update of an existing event clears its
                    // exception rows unless the mode is EXCEPTION_ANO_CHANGE_MODE.
                    if (mExceptions != null) {
                        if (mExceptionMode == UNKNOWN_MODE) {
                            if (platformId > 0) {
                                operations.deleteOriginalEvent(Long.toString(id));
                            }
                            // startTime and endTime are the parent's parsed times, or 0 when the
                            // row had no timezone. exceptionParser falls back to them when an
                            // exception gives no times of its own.
                            this.exceptionsParser(operations, mValues, cv, mExceptions, attendeeCvs, busyStatus, startTime, endTime, false);
                        } else if (mExceptionMode == EXCEPTION_MODE && platformId > 0) {
                            this.exceptionsParser(operations, mValues, cv, mExceptions, attendeeCvs, busyStatus, startTime, endTime, true);
                        }
                    } else if (bIsOriginalRowValid && mExceptionMode != EXCEPTION_ANO_CHANGE_MODE && platformId > 0) {
                        operations.deleteOriginalEvent(Long.toString(id));
                    }

                    // meeting_status is stored as an extended property: inserted against a new
                    // event, or updated (inserted if missing) for an existing one.
                    if (meetingStatus != null) {
                        if (platformId < 0) {
                            operations.newExtendedProperty("meeting_status", Integer.toString(meetingStatus));
                        } else {
                            operations.updatedExtendedProperty("meeting_status", Integer.toString(meetingStatus), platformId);
                        }
                        // When EAS sends no attendees for an existing event with a nonzero meeting
                        // status, all of its attendee rows are deleted and only the organizer row
                        // is inserted again.
                        if (attendeeCvs == null && platformId > 0
                                && meetingStatus != 0) {
                            operations.add(ContentProviderOperation.newDelete(
                                    SyncModel.asSyncAdapter(Attendees.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                                    .withSelection(Attendees.EVENT_ID + "=?",
                                            new String[] { Long.toString(platformId) }).build());
                            this.addOrganizerToAttendees(operations, platformId, organizerEmail, organizerEmail);
                        }
                    }
                    if (attendeeCvs != null) {
                        String email = null;
                        // The attendees extended property joins the attendee emails with a
                        // backslash after each one, so attendees with emails A and B give A\B\.
                        StringBuilder builder = new StringBuilder();
                        for (ContentValues value : attendeeCvs) {
                            email = value.getAsString("attendeeEmail");
                            builder.append(email);
                            builder.append("\\");
                            if (mAccountAddress.equalsIgnoreCase(email)) {
                                // For a new event the user did not organize, busy status 2 is
                                // turned into 0 before the user's attendee status is derived from
                                // it.
                                if (platformId <= 0 && !selfOrganizer && busyStatus == 2) {
                                    busyStatus = 0;
                                }
                                int attendeeStatus = CalendarUtilities.attendeeStatusFromBusyStatus(busyStatus);
                                value.put(Attendees.ATTENDEE_STATUS, attendeeStatus);
                                // userAttendeeStatus is written only when the user is not also the
                                // organizer.
                                if (organizerEmail == null || !organizerEmail.equalsIgnoreCase(email)) {
                                    if (platformId < 0) {
                                        operations.newExtendedProperty("userAttendeeStatus", Integer.toString(attendeeStatus));
                                    } else {
                                        operations.updatedExtendedProperty("userAttendeeStatus", Integer.toString(attendeeStatus), platformId);
                                    }
                                }
                            }
                            // Attendees of an existing event are inserted with its explicit
                            // platform id; for a new event they use a back reference to the event
                            // insert.
                            if (platformId > 0) {
                                operations.updatedAttendee(value, platformId);
                            } else {
                                operations.newAttendee(value);
                            }
                        }
                        // The same three extended properties are written on every sync that has
                        // attendees, with attendeesRedacted and upsyncProhibited fixed at 0.
                        if (platformId < 0) {
                            operations.newExtendedProperty("attendees", builder.toString());
                            operations.newExtendedProperty("attendeesRedacted", "0");
                            operations.newExtendedProperty("upsyncProhibited", "0");
                        } else {
                            operations.updatedExtendedProperty("attendees", builder.toString(), platformId);
                            operations.updatedExtendedProperty("attendeesRedacted", "0", platformId);
                            operations.updatedExtendedProperty("upsyncProhibited", "0", platformId);
                        }
                    }

                    String categories = mValues.getAsString("categories");
                    if (categories != null && categories.length() > 0) {
                        // EAS categories arrive newline-separated and are stored
                        // backslash-separated, like the attendees property.
                        categories = categories.replace("\n", "\\");
                        if (platformId < 0) {
                            operations.newExtendedProperty("categories", categories);
                        } else {
                            operations.updatedExtendedProperty("categories", categories, platformId);
                        }
                    }
                    String dt_stamp = mValues.getAsString("dt_stamp");
                    if (dt_stamp != null) {
                        if (platformId < 0) {
                            operations.newExtendedProperty("dtstamp", dt_stamp);
                        } else {
                            operations.updatedExtendedProperty("dtstamp", dt_stamp, platformId);
                        }
                    }
                }
                // Also reached when the validity check failed; execute then finds the batch empty
                // and sends nothing.
                operations.execute();
            }
        } else {
            Log.w(TAG, "calendar id is not setup or mValues == null or account == null");
        }
    }

    /**
     * Maps EAS busy status to availability: 0 becomes free, 1 tentative, and 2 or any other value
     * busy.
     */
    private int mappingBusyStatus(int easBusyStatus) {
        int result = Events.AVAILABILITY_BUSY;
        switch (easBusyStatus) {
        case 0:
            result = Events.AVAILABILITY_FREE;
            break;
        case 1:
            result = Events.AVAILABILITY_TENTATIVE;
            break;
        case 2:
            result = Events.AVAILABILITY_BUSY;
            break;
        default:
            result = Events.AVAILABILITY_BUSY;
        }
        return result;
    }

    /**
     * Appends a required attendee row with the given name and email to the caller's list;
     * syncOperation passes the account address for both.
     */
    private void addInviteToAttendees(ArrayList<ContentValues> attendees, String organizerName, String organizerEmail) {
        if (attendees == null) {
            attendees = new ArrayList<ContentValues>();
        }
        if (organizerName != null || organizerEmail != null) {
            ContentValues cv = new ContentValues();

            cv.put(Attendees.ATTENDEE_NAME, organizerName);
            cv.put(Attendees.ATTENDEE_EMAIL, organizerEmail);
            cv.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
            cv.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
            attendees.add(cv);
        }
    }

    /**
     * is include myAccount-address in attendee,
     * @param attendees
     * @return true - exist,false - no exist
     */
    private boolean isExistAccountInAttendee(ContentValues[] attendees) {
        boolean result = false;
        if (attendees != null && attendees.length > 0) {
            for (ContentValues value : attendees) {
                // Reads the raw EAS key email, because this check runs on the untranslated
                // attendee rows.
                String attendeeEmail = value.getAsString("email");
                if (!TextUtils.isEmpty(attendeeEmail) && attendeeEmail.equalsIgnoreCase(mAccountAddress)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds an insert when platformId is negative, otherwise an update of that platform event
     * row; both use the sync-adapter URI for the account.
     */
    private ContentProviderOperation createOperationEvent(ContentValues cv, long platformId) {
        if (platformId < 0) {
            return ContentProviderOperation.newInsert(
                    SyncModel.asSyncAdapter(Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail")).withValues(cv).build();
        } else {
            return ContentProviderOperation.newUpdate(
                    SyncModel.asSyncAdapter(ContentUris.withAppendedId(Events.CONTENT_URI, platformId), mAccountAddress, "com.rentebex.sonyericsson.mail")).withValues(cv).build();
        }
    }

    /**
     * Passes each exception to exceptionParser with the same parent values, attendee list and
     * parent busy status, so every exception operation lands in the caller's single batch.
     */
    private void exceptionsParser(CalendarOperations operations,
            ContentValues orgCv,
            ContentValues parentCv,
            ContentValues[] exceptions,
            ArrayList<ContentValues> attendees,
            int busyStatus,
            long startTime,
            long endTime,
            boolean updatedExceptionRows) {
        for (ContentValues item : exceptions) {
            exceptionParser(operations, orgCv, parentCv, item, attendees, busyStatus, startTime, endTime, updatedExceptionRows);
        }
    }

    /**
     * True only when the key exists and its value is non-null, since ContentValues keeps a key
     * mapped to null and containsKey alone would accept it.
     */
    private boolean isExistKey(ContentValues values, String key) {
        boolean result = true;
        if (!values.containsKey(key)
            || values.getAsString(key) == null) {
            result = false;
        }
        return result;
    }

    /**
     * Turns one EAS exception into a platform exception row. The row starts from the parent's
     * written values and is overridden by whichever exception fields are present. Its sync id is
     * built from the parent sync id and the exception start, and setTimeRelatedValues sets its
     * time columns. In update mode an existing row with that sync id is updated and nothing more
     * is queued; otherwise the row is inserted and the attendees are inserted against it.
     */
    private void exceptionParser(CalendarOperations operations,
            ContentValues origItem,
            ContentValues parentCv,
            ContentValues item,
            ArrayList<ContentValues> attendees,
            int busyStatus,
            long startTime,
            long endTime,
            boolean updatedExceptionRows) {
        if (mCalendarId < 0) {
            Log.w(TAG, "calendar id is not setup [exception]");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, mCalendarId);
        cv.put(Events.ORGANIZER, parentCv.getAsString(Events.ORGANIZER));
        cv.put(Events.TITLE, parentCv.getAsString(Events.TITLE));
        cv.put(Events.DESCRIPTION, parentCv.getAsString(Events.DESCRIPTION));
        cv.put(Events.ORIGINAL_ALL_DAY, parentCv.getAsInteger(Events.ALL_DAY));
        cv.put(Events.EVENT_LOCATION, parentCv.getAsString(Events.EVENT_LOCATION));
        cv.put(Events.ACCESS_LEVEL, parentCv.getAsString(Events.ACCESS_LEVEL));
        cv.put(Events.HAS_ATTENDEE_DATA, "0");
        // For an all-day parent, setTimeRelatedValues moved the real zone into SYNC_DATA1 and set
        // EVENT_TIMEZONE to UTC, so the original zone is read from SYNC_DATA1.
        if (parentCv.containsKey(Events.SYNC_DATA1)) {
            cv.put(Events.EVENT_TIMEZONE, parentCv.getAsString(Events.SYNC_DATA1));
        } else {
            cv.put(Events.EVENT_TIMEZONE, parentCv.getAsString(Events.EVENT_TIMEZONE));
        }
        // Availability is set only when the parent row carried one, and it is computed from the
        // parent's busy status.
        if (parentCv.containsKey(Events.AVAILABILITY)) {
            cv.put(Events.AVAILABILITY, mappingBusyStatus(busyStatus));
        }
        if (origItem.containsKey("reminder")) {
            if (origItem.getAsInteger("reminder") != null
                    && !item.containsKey("reminder")
                    && item.getAsInteger("reminder") != null) {
                item.put("reminder", origItem.getAsInteger("reminder"));
            }
        }
        int allDay = 0;
        // ORIGINAL_SYNC_ID links the exception to its parent; deleteOriginalEvent and delete find
        // exception rows by it.
        cv.put(Events.ORIGINAL_SYNC_ID, parentCv.getAsString(Events._SYNC_ID));
        // Placeholder used in the sync id when the item has no exception_start_time key. Such a
        // row gets neither ORIGINAL_INSTANCE_TIME nor SYNC_DATA2, so isValidEventValues rejects it
        // and nothing is queued.
        String exceptionStartTime = "_noStartTime";
        // An exception without its own start time starts at the instance it replaces.
        if (!isExistKey(item, "start_time") && isExistKey(item, "exception_start_time")) {
            item.put("start_time", item.getAsString("exception_start_time"));
        }
        String pStartTime = origItem.getAsString("dtstart");
        String pEndTime = origItem.getAsString("dtend");
        // Derive a missing end time from the parent event's duration
        if (!isExistKey(item, "end_time") && isExistKey(item, "start_time")
                && !TextUtils.isEmpty(pStartTime) && !TextUtils.isEmpty(pEndTime)) {
            // Same derivation as for a locally cancelled instance: the exception end is its start
            // plus the parent's dtend minus dtstart.
            Time t = new Time();
            t.parse(pStartTime);
            long sTime = t.toMillis(true);
            t.parse(pEndTime);
            long eTime = t.toMillis(true);
            long duration = eTime - sTime;

            String exStartTime = item.getAsString("start_time");
            if (!TextUtils.isEmpty(exStartTime)) {
                t.parse(exStartTime);
                t.set(t.toMillis(true) + duration);
                item.put("end_time", t.format2445());
            }
        }

        // An exception_start_time key that is present but null makes the whole item be skipped.
        if (item.containsKey("exception_start_time")) {
            exceptionStartTime = item.getAsString("exception_start_time");
            if (exceptionStartTime == null) {
                return;
            }
            cv.put(Events.ORIGINAL_INSTANCE_TIME, parseDateTimeToMillis(exceptionStartTime));
        }
        if (item.containsKey("is_deleted")
                && item.getAsInteger("is_deleted") != null) {
            Integer delete = item.getAsInteger("is_deleted");
            // is_deleted equal to 1 marks the occurrence as cancelled rather than leaving it out.
            if (delete != null && delete == 0x01) {
                cv.put(Events.STATUS, Events.STATUS_CANCELED);
            }
        }
        // all_day_event sets both ALL_DAY and the allDay passed to setTimeRelatedValues; without
        // it allDay stays 0 while ORIGINAL_ALL_DAY still reflects the parent.
        if (item.containsKey("all_day_event")
                && item.getAsInteger("all_day_event") != null) {
            cv.put(Events.ALL_DAY, item.getAsInteger("all_day_event"));
            allDay = item.getAsInteger("all_day_event");
        }
        if (item.containsKey("body")) {
            cv.put(Events.DESCRIPTION, item.getAsString("body"));
        }
        // Start and end fall back to the parent's times passed in when the item has none of its
        // own.
        if (isExistKey(item, "start_time")) {
            startTime = parseDateTimeToMillis(item.getAsString("start_time"));
        }
        if (isExistKey(item, "end_time")) {
            endTime = parseDateTimeToMillis(item.getAsString("end_time"));
        }
        if (item.containsKey("location")) {
            cv.put(Events.EVENT_LOCATION, item.getAsString("location"));
        }
        if (item.containsKey("subject")) {
            cv.put(Events.TITLE, item.getAsString("subject"));
        }
        if (isExistKey(item, "sensitivity")) {
            cv.put(Events.ACCESS_LEVEL, encodeVisibility(item.getAsInteger("sensitivity")));
        }

        // An exception's own busy status replaces the parent's value for the user's attendee
        // status computed below.
        if (isExistKey(item, "busy_status")) {
            busyStatus = item.getAsInteger("busy_status");

        }

        cv.put(Events._SYNC_ID, SyncModel.makeExceptionSyncId(parentCv.getAsString(Events._SYNC_ID), exceptionStartTime));
        this.setTimeRelatedValues(cv, startTime, endTime, allDay);
        // Exception rows need DTSTART and DTEND. No RRULE is copied into cv, so
        // setTimeRelatedValues wrote DTEND rather than DURATION.
        if (this.isValidEventValues(cv)) {
            // Taken before newException, so it is the batch index of this exception's insert,
            // which the attendee back references point to.
            int eventIndex = operations.mCount;
            if (updatedExceptionRows) {
                String localUID = cv.getAsString(Events._SYNC_ID);
                // When the exception row already exists it is updated in place, and its attendee
                // rows are left as they are.
                if (operations.updateException(mContentResolver, cv, localUID) != -1) {
                    return;
                }
            }
            operations.newException(cv);
            if (attendees != null) {
                String email = null;
                for (ContentValues attValue : attendees) {
                    email = attValue.getAsString("attendeeEmail");
                    // The user's attendee row gets a status derived from the exception's busy
                    // status and is always queued, whatever the batch size.
                    if (mAccountAddress.equalsIgnoreCase(email)) {
                        attValue.put(Attendees.ATTENDEE_STATUS, CalendarUtilities.attendeeStatusFromBusyStatus(busyStatus));
                        operations.newAttendee(attValue, eventIndex);
                    } else {
                        // other attendees are only added while the batch has fewer than 500 operations
                        if (operations.size() < 500) {
                            operations.newAttendee(attValue, eventIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the organizer as an accepted, required attendee with the ORGANIZER relationship, and
     * does nothing when both name and email are null. A negative eventId uses a back reference to
     * the current event insert; otherwise the row is inserted with that event id.
     */
    private void addOrganizerToAttendees(CalendarOperations operations,
            long eventId,
            String organizerName,
            String organizerEmail) {
        if (organizerName != null || organizerEmail != null) {
            ContentValues attendeeCv = new ContentValues();
            if (organizerName != null)
                attendeeCv.put(Attendees.ATTENDEE_NAME, organizerName);
            if (organizerEmail != null)
                attendeeCv.put(Attendees.ATTENDEE_EMAIL, organizerEmail);
            attendeeCv.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
            attendeeCv.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
            attendeeCv.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
            if (eventId < 0) {
                operations.newAttendee(attendeeCv);
            } else {
                operations.updatedAttendee(attendeeCv, eventId);
            }
        }
    }

    /**
     * Converts raw EAS attendee rows to CalendarContract attendee values, one per input and in the
     * same order, each with the ATTENDEE relationship.
     */
    private ArrayList<ContentValues> translateBuildInAttendee(ContentValues[] attendees) {
        int count = attendees.length;
        ArrayList<ContentValues> result = new ArrayList<ContentValues>();
        ContentValues cv = null;
        for (int i = 0; i < count; i++) {
            cv = new ContentValues();
            ContentValues value = attendees[i];
            if (value.containsKey("email")) {
                cv.put(Attendees.ATTENDEE_EMAIL, value.getAsString("email"));
            }
            if (value.containsKey("name")) {
                cv.put(Attendees.ATTENDEE_NAME, value.getAsString("name"));
            }
            if (value.containsKey("email")) {
                cv.put(Attendees.ATTENDEE_EMAIL, value.getAsString("email"));
            }
            // EAS status 2 becomes tentative, while 3, 4 and 5 become 1, 2 and 3, the provider's
            // accepted, declined and invited values. Any other value becomes 0, and a missing
            // status becomes ATTENDEE_STATUS_NONE.
            if (value.containsKey("status")
                    && value.getAsInteger("status") != null) {
                Integer status = value.getAsInteger("status");
                cv.put(Attendees.ATTENDEE_STATUS,
                        status == 0x02 ? Attendees.ATTENDEE_STATUS_TENTATIVE :
                            status == 0x03 ? 1 :
                                status == 0x04 ? 2 :
                                    status == 0x05 ? 3 : 0);
            } else {
                cv.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_NONE);
            }
            // EAS type 1 becomes required and 2 optional; any other value, or a missing type,
            // leaves TYPE_NONE.
            int type = Attendees.TYPE_NONE;
            if (value.containsKey("type")
                    && value.getAsInteger("type") != null) {
                Integer easType = value.getAsInteger("type");
                if (easType != null) {
                    switch (easType) {
                    case 1:
                        type = Attendees.TYPE_REQUIRED;
                        break;
                    case 2:
                        type = Attendees.TYPE_OPTIONAL;
                        break;
                    default:
                        break;
                    }
                }
                cv.put(Attendees.ATTENDEE_TYPE, type);
            } else {
                cv.put(Attendees.ATTENDEE_TYPE, type);
            }
            cv.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
            result.add(cv);
        }
        return result;
    }

    /**
     * Batch of provider operations for a single applyBatch call. mCount counts the operations
     * added and so is the index the next one will receive. mEventStart keeps the index of the last
     * operation added through newEvent, and back-referenced inserts use it to obtain that event's
     * new id.
     */
    private class CalendarOperations extends ArrayList<ContentProviderOperation> {

        private static final long serialVersionUID = 1L;
        public int mCount = 0;
        /**
         * Results of the last applyBatch; it stays null until a batch has been applied without
         * error.
         */
        private ContentProviderResult[] mResults = null;
        private int mEventStart = 0;

        @Override
        public boolean add(ContentProviderOperation op) {
            // Every helper in this class adds through this override, which keeps mCount equal to
            // size().
            super.add(op);
            mCount++;
            return true;
        }

        /**
         * Looks up a platform event with the given sync id through the sync-adapter URI. When
         * found, it queues an update of that row with cv and returns the row id; otherwise it
         * queues nothing and returns -1.
         */
        public long updateException(ContentResolver cr, ContentValues cv, String uid) {
            long result = -1;
            Cursor syncIdCursor = cr.query(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"),
                    new String[] {
                            Events._ID,
                    }, Events._SYNC_ID + "='" + uid + "'", null, null);
            try {
                if (syncIdCursor != null && syncIdCursor.moveToFirst()) {
                    long id = syncIdCursor.getLong(0);
                    this.add(ContentProviderOperation.newUpdate(
                            SyncModel.asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), mAccountAddress, "com.rentebex.sonyericsson.mail"))
                            .withValues(cv).build());
                    result = id;
                }
            } finally {
                if (syncIdCursor != null) syncIdCursor.close();
            }
            return result;
        }

        /**
         * Records the index this operation will occupy before adding it, so later inserts without
         * an explicit index back-reference this event.
         */
        public int newEvent(ContentProviderOperation op) {
            mEventStart = mCount;
            this.add(op);
            return mEventStart;
        }

        public void newAttendee(ContentValues cv) {
            newAttendee(cv, mEventStart);
        }

        /**
         * Inserts an attendee whose EVENT_ID is taken from the result of the operation at index
         * eventStart in the same batch.
         */
        public void newAttendee(ContentValues cv, int eventStart) {
            this.add(ContentProviderOperation
                    .newInsert(SyncModel.asSyncAdapter(Attendees.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withValues(cv)
                    .withValueBackReference(Attendees.EVENT_ID, eventStart)
                    .build());
        }

        /**
         * Queues an insert, not an update, of an attendee row for an existing event, and writes
         * EVENT_ID into the caller's cv.
         */
        public void updatedAttendee(ContentValues cv, long id) {
            cv.put(Attendees.EVENT_ID, id);
            this.add(ContentProviderOperation
                    .newInsert(SyncModel.asSyncAdapter(Attendees.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withValues(cv).build());
        }

        /**
         * Inserts an exception event row, linked to its parent through the ORIGINAL_SYNC_ID
         * already in cv rather than by back reference.
         */
        public void newException(ContentValues cv) {
            this.add(ContentProviderOperation.newInsert(SyncModel.asSyncAdapter(Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withValues(cv).build());
        }

        public void newExtendedProperty(String name, String value) {
            this.newExtendedProperty(name,value,-1);
        }

        /**
         * An id of -1 means the event is inserted in this batch, so EVENT_ID comes by back
         * reference to mEventStart; any other id is written directly.
         */
        public void newExtendedProperty(String name, String value, long id) {
            ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(SyncModel.asSyncAdapter(ExtendedProperties.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                .withValue(ExtendedProperties.NAME, name)
                .withValue(ExtendedProperties.VALUE, value);
            if (id == -1) {
                this.add(builder.withValueBackReference(ExtendedProperties.EVENT_ID, mEventStart).build());
            } else {
                this.add(builder.withValue(ExtendedProperties.EVENT_ID, id).build());
            }

        }

        /**
         * Updates the extended property called name on event id if one exists, otherwise inserts
         * it for that event. The first column of the lookup projection is used as the property's
         * own row id.
         */
        public void updatedExtendedProperty(String name, String value, long id) {
            Cursor c = mContentResolver.query(ExtendedProperties.CONTENT_URI, SyncModel.EXTENDED_PROPERTY_PROJECTION,
                    ExtendedProperties.EVENT_ID + "=? AND " + ExtendedProperties.NAME + "=?",
                    new String[] { Long.toString(id), name }, null);
            long eventId = -1;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        eventId = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            if (eventId >= 0) {
                this.add(ContentProviderOperation
                        .newUpdate(
                                ContentUris.withAppendedId(
                                        SyncModel.asSyncAdapter(ExtendedProperties.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"),
                                        eventId))
                        .withValue(ExtendedProperties.VALUE, value).build());
            } else {
                // id is a platform event id here, so the fallback insert writes it directly
                // instead of using a back reference.
                this.newExtendedProperty(name, value, id);
            }
        }

        /**
         * Queues deletion of every reminder belonging to event id.
         */
        public void deleteReminder(long id) {
            this.add(ContentProviderOperation.newDelete(
                    SyncModel.asSyncAdapter(Reminders.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withSelection(Reminders.EVENT_ID + "=" + id, null)
                    .build());
        }

        /**
         * Queues an alert reminder that fires the given number of minutes before the event
         * inserted at batch index eventStart.
         */
        public void newReminder(int minutes, int eventStart) {
            this.add(ContentProviderOperation
                    .newInsert(SyncModel.asSyncAdapter(Reminders.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withValue(Reminders.MINUTES, minutes)
                    .withValue(Reminders.METHOD, Reminders.METHOD_ALERT)
                    .withValueBackReference(Reminders.EVENT_ID, eventStart).build());
        }

        public void newReminder(int minutes) {
            newReminder(minutes, mEventStart);
        }

        /**
         * Deletes only rows whose ORIGINAL_SYNC_ID is syncId, that is the parent's exception rows,
         * not the parent itself.
         */
        public void deleteOriginalEvent(String syncId) {
            this.add(ContentProviderOperation
                    .newDelete(SyncModel.asSyncAdapter(Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withSelection(Events.ORIGINAL_SYNC_ID + "=?", new String[] { syncId })
                    .build());
        }

        /**
         * Deletes event row id, then every row that points to syncId as its original event.
         */
        public void delete(long id, String syncId) {
            this.add(
                    ContentProviderOperation
                    .newDelete(SyncModel.asSyncAdapter(ContentUris.withAppendedId(Events.CONTENT_URI, id), mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .build());

            this.add(ContentProviderOperation
                    .newDelete(SyncModel.asSyncAdapter(Events.CONTENT_URI, mAccountAddress, "com.rentebex.sonyericsson.mail"))
                    .withSelection(Events.ORIGINAL_SYNC_ID + "=?", new String[] { syncId })
                    .build());
        }

        /**
         * Applies all queued operations in one applyBatch call on the calendar provider's
         * authority, and sends nothing when the batch is empty. Remote and apply failures are
         * logged rather than thrown, so callers continue after them.
         */
        public void execute() {
            try {
                if (!this.isEmpty()) {
                    mResults =
                        mContentResolver.applyBatch(Events.CONTENT_URI.getAuthority(), this);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "problem inserting event during server update", e);
            } catch (OperationApplicationException e) {
                Log.e(TAG, "problem inserting event during server update", e);
            }
        }
    }

    /**
     * Checks the columns the provider needs. DTSTART is always required. A row with
     * ORIGINAL_INSTANCE_TIME needs DTEND; any other row needs SYNC_DATA2 plus DTEND or DURATION.
     * With an RRULE, a DURATION must exist, and for all-day rows it must end in D: P1D passes,
     * while P1440M fails.
     */
    boolean isValidEventValues(ContentValues cv) {
        boolean isException = cv.containsKey(Events.ORIGINAL_INSTANCE_TIME);
        // DTSTART is mandatory
        if (!cv.containsKey(Events.DTSTART)) return false;
        // Exceptions require DTEND; other events require SYNC_DATA2 and DTEND or DURATION
        if (isException) {
            if (!cv.containsKey(Events.DTEND)) return false;
        } else if (!cv.containsKey(Events.SYNC_DATA2) || !(cv.containsKey(Events.DTEND) ||
                (cv.containsKey(Events.DURATION)))) return false;
        // If we have a recurrence rule, we need a duration
        if (cv.containsKey(Events.RRULE)) {
            String duration = cv.getAsString(Events.DURATION);
            if (duration == null) return false;
            // All-day events need a duration in days
            if (cv.containsKey(Events.ALL_DAY)) {
                Integer ade = cv.getAsInteger(Events.ALL_DAY);
                if (ade != null && ade != 0) {
                    if (!duration.endsWith("D")) return false;
                }
            }
        }
        return true;
    }

    /**
     * Converts an EAS date-time string to epoch milliseconds through parseDateTimeToCalendar.
     */
    private static long parseDateTimeToMillis(String date) {
        GregorianCalendar cal = parseDateTimeToCalendar(date);
        return cal.getTimeInMillis();
    }

    /**
     * Reads year, month, day, hour, minute and second from positions 0-4, 4-6, 6-8, 9-11, 11-13
     * and 13-15, skipping index 8, which holds the T in format2445 strings. Characters after index
     * 15 are ignored, and the month is made zero-based for GregorianCalendar. A null string, one
     * shorter than 15 characters or non-digits there make it throw.
     */
    private static GregorianCalendar parseDateTimeToCalendar(String date) {
        GregorianCalendar cal = new GregorianCalendar(
                Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6, 8)),
                Integer.parseInt(date.substring(9, 11)),
                Integer.parseInt(date.substring(11, 13)),
                Integer.parseInt(date.substring(13, 15)));
        // The returned calendar uses the GMT zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal;
    }

    /*
     * Register the event's start, its end or duration and, for all-day events, its time zone
     */
    void setTimeRelatedValues(ContentValues cv, long startTime, long endTime, int allDay) {
        // Nothing is set without a start time
        if (startTime < 0) return;
        // If no DTEND, set one to 30 minutes later
        if (endTime < 0) endTime = startTime + 1800000L;
        // All-day events are stored in UTC: start and end are converted with
        // CalendarUtilities.getUtcAllDayCalendarTime, and the previous zone is kept in SYNC_DATA1.
        if (allDay != 0) {
            String originalTimeZone = cv.getAsString(Events.EVENT_TIMEZONE);
            // Use the local time zone unless this is an rrule or exception with a known time zone
            TimeZone timezone = mLocalTimeZone;
            // A row is treated as an exception when it carries both ORIGINAL_INSTANCE_TIME and
            // ORIGINAL_ALL_DAY.
            boolean isException =
                    cv.containsKey(Events.ORIGINAL_INSTANCE_TIME) &&
                    cv.containsKey(Events.ORIGINAL_ALL_DAY);
            // If this as an rrule or exception, just use the original item's time zone
            if ((cv.containsKey(Events.RRULE) || isException) &&
                    !TextUtils.isEmpty(originalTimeZone)) {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
                // stored zone name becomes GMT here.
                timezone = TimeZone.getTimeZone(originalTimeZone);
            }
            startTime = CalendarUtilities.getUtcAllDayCalendarTime(startTime, timezone);
            endTime = CalendarUtilities.getUtcAllDayCalendarTime(endTime, timezone);
            // The CalendarProvider requires that all-day events be set in UTC
            cv.put(Events.SYNC_DATA1, originalTimeZone);
            // exceptionParser reads SYNC_DATA1 back, so the exceptions of an all-day parent get
            // the parent's original zone rather than UTC.
            cv.put(Events.EVENT_TIMEZONE, UTC_TIMEZONE.getID());
        }
        // For all-day exceptions, convert ORIGINAL_INSTANCE_TIME to the UTC all-day time
        if (cv.containsKey(Events.ORIGINAL_INSTANCE_TIME) &&
                cv.containsKey(Events.ORIGINAL_ALL_DAY)) {
            // Runs after the block above, so for an all-day exception SYNC_DATA1 already holds the
            // zone EVENT_TIMEZONE had before it became UTC.
            Integer ade = cv.getAsInteger(Events.ORIGINAL_ALL_DAY);
            if (ade != null && ade != 0) {
                long exceptionTime = cv.getAsLong(Events.ORIGINAL_INSTANCE_TIME);
                String originalTimeZone = cv.getAsString(Events.SYNC_DATA1);
                // Fall back to the event time zone
                if (TextUtils.isEmpty(originalTimeZone)) {
                    originalTimeZone = cv.getAsString(Events.EVENT_TIMEZONE);
                }
                cv.put(Events.ORIGINAL_INSTANCE_TIME, CalendarUtilities
                        .getUtcAllDayCalendarTime(exceptionTime, TimeZone.getTimeZone(originalTimeZone)));
            }
        }
        cv.put(Events.DTSTART, startTime);
        // Recurring rows get a DURATION instead of DTEND. For all-day events it is whole days, so
        // end minus start of 172,800,000 ms gives P2D; otherwise it is minutes, so 5,400,000 ms
        // gives P90M. Integer division drops any remainder.
        if (cv.containsKey(Events.RRULE)) {
            if (allDay != 0) {
                cv.put(Events.DURATION, "P" + ((endTime - startTime) / 86400000L) + "D");
            } else {
                cv.put(Events.DURATION, "P" + ((endTime - startTime) / 60000L) + "M");
            }
        } else {
            // Non-recurring rows get DTEND, with the same value stored under lastDate.
            cv.put(Events.DTEND, endTime);
            cv.put("lastDate", endTime);
        }
    }

    /**
     * Maps EAS sensitivity 0 to 3 to default, public, private and confidential access; any other
     * value gives 0.
     */
    private int encodeVisibility(int easVisibility) {
        int visibility = 0;
        switch(easVisibility) {
        case 0:
            visibility = Events.ACCESS_DEFAULT;
            break;
        case 1:
            visibility = Events.ACCESS_PUBLIC;
            break;
        case 2:
            visibility = Events.ACCESS_PRIVATE;
            break;
        case 3:
            visibility = Events.ACCESS_CONFIDENTIAL;
            break;
        default:
            break;
        }
        return visibility;
    }

    /**
     * Returns the platform calendar id for this account and EAS folder, or -1 when folderId is
     * null or no calendar matches. The account type is the app's sync-adapter type string.
     */
    private long getCalendarId(ContentResolver cr, String account, String folderId) {
        long id = -1;
        if (folderId == null) {
            id = -1;
        } else {
            Cursor cals = cr.query(Calendars.CONTENT_URI, new String[] { Calendars._ID,
                    }, CALENDAR_SELECTION,
                    new String[] { account, "com.rentebex.sonyericsson.mail", folderId }, null);

            try {
                if (cals != null && cals.moveToFirst()) {
                    id = cals.getLong(CALENDAR_SELECTION_ID);
                }
            } finally {
                if (cals != null) cals.close();
            }
        }
        return id;
    }

    /**
     * Sets mCalendarId from the matching calendar, creating one through
     * CalendarUtilities.createCalendar when none exists, and returns true when the resulting id is
     * not -1. With a null folderId nothing changes and false is returned.
     */
    public boolean setup(ContentResolver cr, String account, String folderId) {
        boolean result = false;
        if (folderId != null) {
            long id = getCalendarId(cr, account, folderId);
            if (id < 0) {
                mCalendarId =
                    CalendarUtilities.createCalendar(cr, account, folderId, account, "com.rentebex.sonyericsson.mail");
            } else {
                mCalendarId = id;
            }
            if (mCalendarId != -1) {
                result = true;
            }
        }

        return result;
    }
}
