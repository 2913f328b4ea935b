/*
 * Records an exception to a recurring calendar event. insert looks up the parent row in
 * eas_calendar and fills every field the incoming exception values lack from that parent. It then
 * writes the exception to eas_exception and, unless the exception is marked deleted, adds a
 * separate event row built from the parent's fields overlaid with the exception's own. Last, it
 * appends the exception start time to the parent's comma-separated exrule unless that time is
 * already listed. delete only clears the exrule column of one event.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.EasCalendarsProvider;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ExRuleHelper {

    private static final String TAG = ExRuleHelper.class.getSimpleName();

    /**
     * The order matters: each indexCalendar* field below is a position in this array, so adding or
     * reordering a column means updating those indexes too.
     */
    private static final String[] CALENDAR_COLUMNS = { "exrule", "folder_id", "timezone",
        "title", "description", "eventLocation", "reminder", "sensitivity",
        "busy_status", "allday", "meeting_status", "dtstart", "dtend",
        "organizer_email", "organizer_name", "timezone_java", "categories", "categories_index" };

    /**
     * Cursor column positions for CALENDAR_COLUMNS; they must stay in step with that array.
     */
    private final int indexCalendarExRule = 0;
    private final int indexCalendarFolderId = 1;
    private final int indexCalendarTimeZone = 2;
    private final int indexCalendarSubject = 3;
    private final int indexCalendarBody = 4;
    private final int indexCalendarLocation = 5;
    private final int indexCalendarReminder = 6;
    private final int indexCalendarSensitivity = 7;
    private final int indexCalendarBusyStatus = 8;
    private final int indexCalendarAllDayEvent = 9;
    private final int indexCalendarMeetingStatus = 10;
    private final int indexCalendarStartTime = 11;
    private final int indexCalendarEndTime = 12;
    private final int indexCalendarOrganizerEmail = 13;
    private final int indexCalendarOrganizerName = 14;
    private final int indexCalendarTimeZoneJava = 15;
    private final int indexCalendarCategory = 16;
    private final int indexCalendarCategoryIndex = 17;

    /**
     * Changes values in place while it runs. It returns the new eas_exception row id, or 0 in two
     * cases: no parent row has the id in event_id, or a non-deleted exception ends up with neither
     * start_time nor end_time.
     */
    public long insert(Uri uri, SQLiteDatabase db, ContentValues values, EasCalendarsProvider provider) {
        // Get a new qb.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String eventId = values.getAsString("event_id");

        // Get other column value
        String deleted = values.getAsString("is_deleted");
        // Captured before any all-day rewrite below; this is the value that finally goes into the
        // parent's exrule.
        String exceptionStartTime = values.getAsString("exception_start_time");

        String where;
        where = "_id=?";
        qb.setTables("eas_calendar");

        // Get the old events.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Retrieving events to exrule : " + qb.toString());
        }

        Cursor entries = null;
        try {
            // Binds eventId as an argument; when nothing matches, moveToFirst fails and the method
            // falls through to return 0.
            entries = qb.query(db, CALENDAR_COLUMNS, where, new String[] { eventId }, null, null, null);

            if (entries.moveToFirst()) {

                String exRule = entries.getString(this.indexCalendarExRule);
                String folderID = entries.getString(this.indexCalendarFolderId);
                String timezone = entries.getString(this.indexCalendarTimeZone);
                String subject = entries.getString(this.indexCalendarSubject);
                String body = entries.getString(this.indexCalendarBody);
                String location = entries.getString(this.indexCalendarLocation);
                String startTime = entries.getString(this.indexCalendarStartTime);
                String endTime = entries.getString(this.indexCalendarEndTime);
                String organizerName = entries.getString(this.indexCalendarOrganizerName);
                String organizerEmail = entries.getString(this.indexCalendarOrganizerEmail);
                String timeZoneJava = entries.getString(this.indexCalendarTimeZoneJava);
                String category = entries.getString(this.indexCalendarCategory);
                String categoryIndex = entries.getString(this.indexCalendarCategoryIndex);

                // -1 marks "no reminder" when the parent's column is NULL, so a NULL is never read
                // as 0.
                long reminder = -1;
                if (!entries.isNull(this.indexCalendarReminder)) {
                    reminder = entries.getLong(this.indexCalendarReminder);
                }
                long sensitivity = entries.getLong(this.indexCalendarSensitivity);
                long allDayEvents = entries.getLong(this.indexCalendarAllDayEvent);
                long busyStatus = entries.getLong(this.indexCalendarBusyStatus);
                long meetingStatus = entries.getLong(this.indexCalendarMeetingStatus);
                // Only the exact value 1 counts as all day.
                boolean isAllDay = allDayEvents == 1 ? true : false;

                CalendarUtils.removeLastEnterValue(values, "body");

                boolean isDeleted = false;

                // Only the string "1" marks a deletion; a deleted exception skips all the
                // defaulting below and is stored with just the fields it came with.
                if (!TextUtils.isEmpty(deleted) && TextUtils.equals("1", deleted)) {
                    isDeleted = true;
                } else {

                    // use the exception start time as start time if not set
                    if (!values.containsKey("start_time")) {
                        if (values.containsKey("exception_start_time")) {
                            // An exception that only names the occurrence it replaces keeps that
                            // occurrence's start.
                            values.put("start_time", values.getAsString("exception_start_time"));
                        }
                    }

                    // get end time if not set, keeping the original duration
                    if (!values.containsKey("end_time")) {
                        // Keeps the parent's duration. For example, a parent from 09:00 to 10:30
                        // gives a diff of 90 minutes, so an exception starting at 14:00 gets 15:30
                        // as its end, written back in RFC 2445 form.
                        if (values.containsKey("start_time")) {
                            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {

                                // toMillis(true) ignores the parsed daylight-saving flag, so both
                                // ends are measured the same way and the difference stays
                                // consistent.
                                Time time = new Time();
                                time.parse(startTime);
                                long start = time.toMillis(true);
                                time.parse(endTime);
                                long diff = time.toMillis(true) - start;

                                String exStartTime = values.getAsString("start_time");
                                if (!TextUtils.isEmpty(exStartTime)) {
                                    time.parse(exStartTime);
                                    time.set(time.toMillis(true) + diff);
                                    values.put("end_time", time.format2445());
                                }
                            }
                        }
                    }

                    if (!values.containsKey("meeting_status")) {
                        values.put("meeting_status", meetingStatus);
                    }

                    if (!values.containsKey("reminder")) {
                        values.put("reminder", reminder);
                    }

                    if (!values.containsKey("all_day_event")) {
                        // Writes all_day_event only when both start_time and end_time are present;
                        // otherwise the key stays absent and insertEventsForException falls back
                        // to the parent's flag.
                        calculationAllDay(values, isAllDay, isDeleted);
                    }

                    if (!values.containsKey("sensitivity")) {
                        values.put("sensitivity", sensitivity);
                    }

                    if (!values.containsKey("busy_status")) {
                        values.put("busy_status", busyStatus);
                    }

                    boolean isServer = this.isRequestFromServer(uri);
                    if (isServer) {
                        if (values.containsKey("body") && TextUtils.isEmpty(values.getAsString("body"))) {
                            values.putNull("body");
                        }
                        if (values.containsKey("location") && TextUtils.isEmpty(values.getAsString("location"))) {
                            values.putNull("location");
                        }
                    }

                    // start_time was already filled from exception_start_time when possible, so
                    // this only returns when the caller supplied neither value.
                    if (!values.containsKey("end_time") && !values.containsKey("start_time")) {
                        return 0;
                    }
                }

                // insert the new exception event into the database.
                Time time = new Time();
                // exception_start_time is needed here on every path, deleted or not, because its
                // millisecond value is stored with the exception row.
                time.parse(values.getAsString("exception_start_time"));
                values.put("exception_start_time_millis", time.toMillis(true));
                // rowId becomes the separate event's exception_id and is also the method's return
                // value.
                long rowId = db.insert("eas_exception", null, values);

                String updateExRule = exRule;
                // Since isDeleted is only true when deleted is "1", this branch runs for every
                // other value of is_deleted.
                if (TextUtils.isEmpty(deleted) || !isDeleted) {
                    // insert separate events
                    ContentValues newValues = new ContentValues();
                    // body/location update
                    boolean isServer = this.isRequestFromServer(uri);
                    // check for server to set if NULL
                    if (isServer) {
                        // Turns the NULLs set for eas_exception back into "", so
                        // insertEventsForException replaces the parent's description or location
                        // with an empty one rather than keeping it.
                        if (values.containsKey("body") && values.getAsString("body") == null) {
                            values.put("body", "");
                        }
                        if (values.containsKey("location") && values.getAsString("location") == null) {
                            values.put("location", "");
                        }
                    }

                    // add unchanged fields
                    newValues.put("timezone", timezone);
                    // These parent values are a base; insertEventsForException overlays only the
                    // fields the exception actually carries.
                    newValues.put("title", subject);
                    newValues.put("allday", allDayEvents);
                    newValues.put("sensitivity", sensitivity);
                    newValues.put("busy_status", busyStatus);
                    newValues.put("reminder", reminder);
                    newValues.put("meeting_status", meetingStatus);
                    newValues.put("description", body);
                    newValues.put("eventLocation", location);
                    newValues.put("dtstart", startTime);
                    newValues.put("dtend", endTime);
                    newValues.put("organizer_email", organizerEmail);
                    newValues.put("organizer_name", organizerName);
                    newValues.put("exception_id", rowId);

                    newValues.put("timezone_java", timeZoneJava);
                    newValues.put("categories", category);
                    newValues.put("categories_index", categoryIndex);

                    insertEventsForException(uri, db, newValues, values, folderID, timezone, eventId, isAllDay, provider);
                }

                // update ExRule.
                if (isAllDay) {
                    // For all-day parents, the instant is turned into calendar fields in the zone
                    // MSTimeZone builds from the parent's timezone value, then printed with a
                    // trailing Z. For example, 23:00 UTC in a zone two hours ahead prints as 01:00
                    // of the next day.
                    Time timeTmp = new Time();
                    timeTmp.parse(exceptionStartTime);

                    TimeZone timezoneTmp = new MSTimeZone(timezone).getTimeZone();
                    Calendar calendar = Calendar.getInstance(timezoneTmp);

                    calendar.setTimeInMillis(timeTmp.toMillis(true));
                    String dateFormat = "%04d%02d%02dT%02d%02d%02dZ";
                    String timeFormat = String.format(Locale.US, dateFormat, calendar.get(Calendar.YEAR),
                            (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

                    exceptionStartTime = timeFormat;
                }

                // exrule is a list of start times, each followed by a comma, such as "A," and then
                // "A,B," after a second exception.
                if (TextUtils.isEmpty(updateExRule)) {
                    updateExRule = exceptionStartTime + ",";
                }

                else {
                    // if it already has the same date time, don't add it again.
                    String[] recurrences = ExRuleHelper.parseDates(updateExRule);
                    boolean isExist = false;
                    for (int i = 0; i < recurrences.length; i++) {
                        if (recurrences[i].equals(exceptionStartTime)) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        updateExRule += exceptionStartTime + ",";
                    }
                }

                // eventId must parse as a long; a non-numeric value throws here, after both
                // inserts have already run.
                this.updateExRule(db, Long.parseLong(eventId), updateExRule);
                return rowId;
            }
        } finally {
            if (entries != null) {
                entries.close();
            }
        }
        return 0;
    }

    private boolean isRequestFromServer(Uri uri) {
        // Only a SERVER query parameter equal to "1" marks a request as coming from the server.
        String parameter = uri.getQueryParameter("SERVER");
        if (!TextUtils.isEmpty(parameter) && TextUtils.equals("1", parameter)) {
            return true;
        }
        return false;
    }

    /**
     * Can only clear the all-day flag, never set it. Example: 00:00 to 00:00 a day later differs
     * by 86,400,000 ms, so the flag is kept; 09:00 to 10:00 leaves a remainder, so 0 is written.
     */
    private void calculationAllDay(ContentValues values, boolean allDayEvents, boolean bIsDeleted) {
        if (!bIsDeleted) {
            // keep the all day flag only if the duration is a whole number of days
            String endTime = values.getAsString("end_time");
            String startTime = values.getAsString("start_time");

            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {

                Time beginTime = new Time();
                beginTime.parse(startTime);
                Time lastTime = new Time();
                lastTime.parse(endTime);

                // normalize(true) returns the milliseconds used for the whole-day test.
                long startMillis = beginTime.normalize(true);
                long endMillis = lastTime.normalize(true);

                if (((endMillis - startMillis) % (1000 * 60 * 60 * 24)) != 0) {
                    allDayEvents = false;
                }

                values.put("all_day_event", allDayEvents ? 1 : 0);
            }
        }
    }

    /**
     * String.split drops trailing empty strings, so "A,B," yields two entries, not three; an empty
     * input yields one empty entry.
     */
    public static String[] parseDates(String recurrence) {
        return recurrence.split(",");
    }

    /**
     * Builds the separate event for a non-deleted exception. Missing start or end times fall back
     * to the parent's dtstart and dtend, and both are re-emitted through format2445. Other fields
     * override the parent's only when the exception carries them.
     */
    private void insertEventsForException(Uri uri, SQLiteDatabase db, ContentValues newValues, ContentValues values,
            String folderID, String timezone, String eventID, boolean oldIsAllDay, EasCalendarsProvider provider) {
        String body = values.getAsString("body");
        String busyStatus = values.getAsString("busy_status");
        String dtStamp = values.getAsString("dt_stamp");
        String endTime = values.getAsString("end_time");
        String location = values.getAsString("location");
        String sensitivity = values.getAsString("sensitivity");
        String reminder = values.getAsString("reminder");
        String startTime = values.getAsString("start_time");
        // The title override is read from the "subject" key, not "title".
        String subject = values.getAsString("subject");

        String meetingStatus = values.getAsString("meeting_status");

        if (TextUtils.isEmpty(startTime)) {
            startTime = newValues.getAsString("dtstart");
        }

        if (TextUtils.isEmpty(endTime)) {
            endTime = newValues.getAsString("dtend");
        }

        Time beginTime = new Time();
        beginTime.parse(startTime);

        Time lastTime = new Time();
        lastTime.parse(endTime);

        EasCalendar.Events.makeMustFieldForInsert(newValues, null, 0L, folderID);

        if (subject != null) {
            newValues.put("title", subject);
        }

        String originalAllDay = null;
        // A value of "1" gives 1, any other non-empty value gives 0, and an absent or empty value
        // keeps the parent's all-day flag.
        if (values.containsKey("all_day_event")) {
            originalAllDay = values.getAsString("all_day_event");
        }

        boolean allDay = false;
        if (!TextUtils.isEmpty(originalAllDay)) {
            if (originalAllDay.equals("1")) {
                allDay = true;
            }
            newValues.put("allday", allDay ? 1 : 0);
        } else {
            newValues.put("allday", oldIsAllDay ? 1 : 0);
        }

        if (!TextUtils.isEmpty(meetingStatus)) {
            newValues.put("meeting_status", meetingStatus);
        }

        if (!TextUtils.isEmpty(sensitivity)) {
            newValues.put("sensitivity", sensitivity);
        }

        if (!TextUtils.isEmpty(busyStatus)) {
            newValues.put("busy_status", busyStatus);
        }

        if (!TextUtils.isEmpty(dtStamp)) {
            newValues.put("dt_stamp", dtStamp);
        }

        newValues.put("dtstart", beginTime.format2445());
        newValues.put("dtend", lastTime.format2445());

        // Null checks rather than emptiness checks here, so an empty body or location does replace
        // the parent's text.
        if (body != null) {
            newValues.put("description", body);
        }

        if (location != null) {
            newValues.put("eventLocation", location);
        }
        // Links the new event to its parent; sync_dirty 0 keeps this locally made row out of the
        // pending-change set.
        newValues.put("original_event_id", eventID);
        newValues.put("sync_dirty", 0);

        if (!TextUtils.isEmpty(reminder)) {
            newValues.put("reminder", reminder);
        }
        CalendarUtils.insertCalendar(newValues, uri, db, null, provider);
    }

    private void updateExRule(SQLiteDatabase db, long eventId, String exRule) {
        ContentValues cv = new ContentValues();
        cv.put("exrule", exRule);
        // eventId is a long, so building the where clause by concatenation puts only digits into
        // it.
        db.update("eas_calendar", cv, "_id=" + eventId, null);
    }

    /**
     * Ignores the caller's selection and treats selectionArgs[0] as the event _id. It only sets
     * that event's exrule to NULL and removes no rows; null or empty args make it a no-op.
     */
    public void delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.putNull("exrule");

        // get the localID from selectionArgs[0]
        selection = "_id=?";

        db.update("eas_calendar", cv, selection, new String[] { selectionArgs[0] });
    }
}
