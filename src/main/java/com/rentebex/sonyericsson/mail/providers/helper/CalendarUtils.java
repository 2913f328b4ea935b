/*
 * Normalizes calendar event rows for the eas_calendar table and writes them through a raw
 * SQLiteDatabase on behalf of EasCalendarsProvider. Inserts and updates first decide whether the
 * change came from the server or the client, and set sync_dirty to match. The values then pass
 * through updateCalendarValues, which converts times between the Exchange and Google forms,
 * derives a duration, and computes last_time. After a write that changes at least one row, the
 * provider refreshes event instances and busy bits. For client changes it can also broadcast a
 * COMMAND_QUEUED intent and reschedule alarms.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasCalendarsHelper;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.EasCalendarsProvider;
import com.rentebex.sonyericsson.mail.providers.sync_calendar.SyncFromPlatformCalendar;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * Marker stored in timezone_java when the zone was parsed from the Exchange "timezone" field
     * instead of named directly; isEASTimeZone tests for it.
     */
    public static final String MSTIMEZONE = "MSTIMEZONE";

    /**
     * True only when recurrence_type is present, not null, and not -1.
     */
    public static boolean isRecurrenceEvent(ContentValues values) {
        return isRecurrenceType(values)
                && values.getAsInteger("recurrence_type") != -1;
    }

    public static int updateCalendarByWhere(ContentValues initialValues, Uri uri,
            SQLiteDatabase db, Context context, String where, String[] whereArgs,
            EasCalendarsProvider provider) {
        boolean fromServer = false;
        // For client changes, sync_dirty is forced to 0 or 1: an explicit 0 stays 0, any other
        // value becomes 1, and a missing key becomes 1. Server-initiated URIs leave the caller's
        // value untouched.
        if (!EasUtils.isServerInitiatedUri(uri)) {
            if (initialValues.containsKey("sync_dirty")) {
                if (initialValues
                        .getAsLong("sync_dirty").longValue() == 0) {
                    initialValues.put("sync_dirty", 0);
                } else {
                    initialValues.put("sync_dirty", 1);
                }
            } else {
                initialValues
                        .put("sync_dirty", 1);
            }
        } else {
            fromServer = true;
        }

        int ret = 0;
        if (db != null) {
            // Works on a converted copy, so the later removal of the reminder and the alarm checks
            // look at the translated values, not the caller's map.
            ContentValues req = updateCalendarValues(context,
                    initialValues);
            if (req == null) {
                return 0;
            }
            // A server update with a null reminder and nothing but dt_stamp otherwise has its
            // reminder dropped, so the stored reminder column is not overwritten with null.
            if (isEmptyResponseFromServer(initialValues,
                    !fromServer)) {
                req.remove("reminder");
            }
            try {
                // The ids of the matching rows are read before the update, since the update may
                // change columns that the where filters on. Each one then gets its instances and
                // busy bits refreshed.
                long[] eventIds = new long[0];
                Cursor cursor = null;
                try {
                    cursor = db.query(
                            "eas_calendar",
                            new String[] { "_id" },
                            where, whereArgs, null, null, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        eventIds = new long[cursor.getCount()];
                        int n = 0;
                        do {
                            eventIds[n++] = cursor.getLong(0);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                ret = db.update("eas_calendar", req, where, whereArgs);
                if (ret > 0) {
                    if (null != context) {
                        for (long eventid : eventIds) {
                            provider.updateInstancesLocked(req,
                                    eventid, false, db);
                            provider.updateBusyBitsLocked(db,
                                    eventid, req,
                                    context.getContentResolver());
                        }
                    }
                    // Only client-dirtied rows outside a batch trigger the queued-command
                    // broadcast; FolderKind 4 matches the calendar folder kind used for the
                    // folder_kind filter elsewhere.
                    if (null != context
                            && Integer
                                    .valueOf(1)
                                    .equals(req
                                            .getAsInteger("sync_dirty"))
                            && !EasUtils.isBatchUri(uri)) {
                        Intent i = new Intent();
                        i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        i.putExtra("FolderKind", 4);
                        context.sendBroadcast(i);
                    }

                    // Alarms are rescheduled only for local edits that touch the start time or the
                    // reminder; server updates never reschedule here.
                    if (!fromServer) {
                        if (req
                                .containsKey("dtstart")) {
                            provider.scheduleNextAlarm(false);
                        } else if (req
                                .containsKey("reminder")) {
                            provider.scheduleNextAlarm(false);
                        }
                    }
                }
            } catch (SQLException e) {
            }
        }
        return ret;
    }

    // True when a server update carries nothing but a dt_stamp besides the ignored fields
    private static boolean isEmptyResponseFromServer(
            ContentValues initialValues, boolean fromClient) {
        // Applies only to server changes whose reminder key is present with a null value; a
        // reminder that is absent or non-null never counts as empty.
        if (!fromClient
                && initialValues
                        .containsKey("reminder")
                && initialValues
                        .getAsLong("reminder") == null) {
            // The recurrence, text, folder and dirty fields are stripped from a copy, so the
            // caller's values keep them; dt_stamp must then be the single key left.
            ContentValues tmp = new ContentValues(initialValues);
            tmp.remove("recurrence_type");
            tmp.remove("recurrence_day_of_month");
            tmp.remove("recurrence_day_of_week");
            tmp.remove("recurrence_interval");
            tmp.remove("recurrence_month_of_year");
            tmp.remove("recurrence_occurrences");
            tmp.remove("recurrence_until");
            tmp.remove("recurrence_week_of_month");
            tmp.remove("exceptions_count");
            tmp.remove("sync_dirty");
            tmp.remove("reminder");
            tmp.remove("folder_id");
            tmp.remove("exrule");
            tmp.remove("description");
            tmp.remove("title");
            tmp.remove("eventLocation");
            if (tmp.containsKey("dt_stamp")
                    && tmp.size() == 1) {
                return true;
            }
        }
        return false;
    }

    public static int updateCalendarByID(ContentValues initialValues, Uri uri,
            SQLiteDatabase db, Context context, String where, String[] whereArgs,
            EasCalendarsProvider provider) {
        boolean fromServer = false;
        if (!EasUtils.isServerInitiatedUri(uri)) {
            if (initialValues.containsKey("sync_dirty")) {
                if (initialValues
                        .getAsLong("sync_dirty").longValue() == 0) {
                    initialValues.put("sync_dirty", 0);
                } else {
                    initialValues.put("sync_dirty", 1);
                }
            } else {
                initialValues
                        .put("sync_dirty", 1);
            }
        } else {
            fromServer = true;
        }

        int ret = 0;
        if (db != null) {
            // The row id comes from the last path segment of the URI, so the URI must end in a
            // numeric id.
            long id = ContentUris.parseId(uri);
            ContentValues req = updateCalendarValues(context,
                    initialValues);

            if (req == null) {
                return 0;
            }

            if (isEmptyResponseFromServer(initialValues, !fromServer)) {
                req.remove("reminder");
            }

            try {
                // The id is combined with any caller filter, e.g. id 12 and where "folder_id=?"
                // give "_id=12 AND (folder_id=?)"; whereArgs bind only to the caller's
                // placeholders.
                StringBuilder sWhere = new StringBuilder();
                sWhere.append("_id").append("=")
                        .append(id)
                        .append(TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
                ret = db.update("eas_calendar", req, sWhere.toString(), whereArgs);
                if (ret > 0) {
                    if (null != context) {
                        provider.updateInstancesLocked(req, id, false, db);
                        provider.updateBusyBitsLocked(db, id, req,
                                context.getContentResolver());
                    }

                    if (null != context
                            && Integer
                                    .valueOf(1)
                                    .equals(req.getAsInteger(
                                            "sync_dirty"))
                            && !EasUtils.isBatchUri(uri)) {
                        Intent i = new Intent();
                        i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        i.putExtra("FolderKind", 4);
                        context.sendBroadcast(i);
                    }

                    if (!fromServer) {
                        if (req
                                .containsKey("dtstart")) {
                            provider.scheduleNextAlarm(false);
                        } else if (req
                                .containsKey("reminder")) {
                            provider.scheduleNextAlarm(false);
                        }
                    }
                }
            } catch (SQLException e) {
            }
        }
        return ret;
    }

    public static Uri insertCalendar(ContentValues initialValues, Uri uri,
            SQLiteDatabase db, Context context, EasCalendarsProvider provider) {
        // Without a context the insert is always treated as coming from the server, so sync_dirty
        // is not set and no broadcast or alarm follows.
        boolean fromServer = true;
        if (null != context) {
            if (!EasUtils.isServerInitiatedUri(uri)) {
                initialValues
                        .put("sync_dirty", 1);
                fromServer = false;
            }
        }

        boolean notify = true;
        Uri result = null;
        Cursor cursor = null;

        // This flag only suppresses the broadcast and is removed before the insert, so it never
        // reaches the table as a column.
        if (initialValues.containsKey("key_do_not_broadcast")) {
            notify = false;
            initialValues.remove("key_do_not_broadcast");
        }

        if (db != null) {
            ContentValues req = updateCalendarValues(context,
                    initialValues);
            long ret = -1;
            try {
                ret = db.insertOrThrow("eas_calendar", null, req);
                if (ret != -1) {
                    provider.updateInstancesLocked(req, ret, true, db);
                    provider.insertBusyBitsLocked(db, ret, req);

                    // Batch inserts link the new row to the platform event named by the
                    // platform_event_id query parameter, and they never broadcast.
                    if (EasUtils.isBatchUri(uri)) {
                        String locaId = uri
                                .getQueryParameter("platform_event_id");
                        if (locaId != null) {
                            SyncFromPlatformCalendar.updateSourceId(context,
                                    ret, Long.valueOf(locaId));
                        }
                        notify = false;
                    }

                    // The queued-command broadcast needs all three: notify still set, a context,
                    // and a client change.
                    if (notify && null != context && !fromServer) {
                        Intent i = new Intent();
                        i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        i.putExtra("FolderKind", 4);
                        context.sendBroadcast(i);
                    }

                    // An insert reschedules alarms only when it carries a reminder, unlike
                    // updates, which also react to dtstart.
                    if (!fromServer) {
                        if (req
                                .containsKey("reminder")) {
                            provider.scheduleNextAlarm(false);
                        }
                    }
                }

            } catch (SQLException e) {
                // When the insert fails, a row with the same uid is looked up and its URI is
                // returned instead. With no uid, the lookup uses an empty string, and if no row is
                // found the error is logged and null is returned.
                String uid = "";
                if (req.containsKey("uid")) {
                    uid = req.getAsString("uid");
                }
                try {
                    cursor = db.query(
                            "eas_calendar",
                            new String[] { "_id",
                                    "dt_stamp" },
                            "uid=?", new String[] { String.valueOf(uid) }, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        long nId = cursor.getLong(0);
                        return ContentUris.withAppendedId(
                                EasCalendar.Events.CONTENT_URI, nId);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log.e("Dberr", e.toString());
                return null;
            }
            result = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, ret);
        }
        return result;
    }

    /**
     * Strips a single trailing CRLF pair, e.g. "Notes\r\n" becomes "Notes" and "a\r\n\r\n" becomes
     * "a\r\n"; values shorter than two characters are left as they are.
     */
    public static void removeLastEnterValue(ContentValues values,
            final String key) {
        if (values.containsKey(key)) {
            String pstrvalue = values.getAsString(key);
            if (!TextUtils.isEmpty(pstrvalue)) {
                int len = pstrvalue.length();
                if (len >= 2) {
                    int startIndex = len - 2;
                    int end = startIndex + 2;
                    String tmp = pstrvalue.substring(startIndex, end);
                    if ("\r\n".equals(tmp)) {
                        values.put(key, pstrvalue.substring(0, len - 2));
                    }
                }
            }
        }
    }

    /**
     * Builds the row to store from raw event values: category info, trimmed description, time zone
     * choice, Exchange and then Google translation, a derived duration and last_time. Callers
     * receive a new map.
     */
    public static ContentValues updateCalendarValues(Context context,
            ContentValues values) {
        // Copying keeps the caller's ContentValues unchanged by everything below.
        ContentValues result = new ContentValues(values);
        TimeZoneHelper helper = new TimeZoneHelper();
        EasUtils.updateCategoryInfoInValue(context, result);
        removeLastEnterValue(result, "description");

        // With no timezone_java key and no non-null timezone, the values are returned after only
        // the category and description steps, without translation, duration or last_time.
        if (isEmptyTimeZone(result)) {
            return result;
        }

        TimeZone timeZone = null;
        String timeZoneJava = "";
        // A non-empty timezone_java wins only when no "timezone" key exists; otherwise the
        // Exchange zone is parsed and the marker is stored.
        if (isTimeZoneByJava(result)) {
            timeZoneJava = result.getAsString("timezone_java");
            timeZone = TimeZone.getTimeZone(timeZoneJava);
        } else {
            timeZone = new MSTimeZone(result.getAsString("timezone"))
                    .getTimeZone();
            timeZoneJava = MSTIMEZONE;
        }

        boolean isAllDay = false;
        // The all-day flag is read before translation and decides how the duration below is
        // rounded.
        if (isExist(result, "allday")) {
            isAllDay = result
                    .getAsLong("allday") == 1;
        }
        ContentValues content = EasCalendarsHelper.translateToEAS(result, timeZone.getID(),
                helper);
        content = EasCalendarsHelper.translateToGoogle(content,
                timeZone.getID(), helper);
        content.put("timezone_java", timeZoneJava);

        // A duration is derived only when none is given and both start and end millis exist after
        // translation.
        if (!content.containsKey("duration")
                && content
                        .containsKey("end_time_millis")
                && content
                        .containsKey("start_time_millis")) {
            long start = content
                    .getAsLong("start_time_millis");
            long end = content.getAsLong("end_time_millis");
            String duration;
            if (isAllDay) {
                // All-day spans round up to whole days, e.g. a 36-hour span gives (36h + 24h -
                // 1ms) / 24h = 2, so "P2D".
                long days = (end - start + DateUtils.DAY_IN_MILLIS - 1)
                        / DateUtils.DAY_IN_MILLIS;
                duration = "P" + days + "D";
            } else {
                // Timed spans are whole seconds, truncated, e.g. 90 minutes gives "P5400S".
                long seconds = (end - start) / DateUtils.SECOND_IN_MILLIS;
                duration = "P" + seconds + "S";
            }
            content.put("duration", duration);
        }

        // Without a start time, the values are returned without last_time whenever
        // calculateLastDate would otherwise throw for the missing start.
        if (!content.containsKey("start_time_millis")
                && (content
                        .containsKey("end_time_millis")
                        || isRecurrenceType(content) || isExist(content,
                        "timezone"))) {
            return content;
        }

        // A result of -1 or a DateException stores a null last_time; a RuntimeException leaves
        // last_time as it was in the values.
        try {
            long lastTime = calculateLastDate(content, timeZone);
            if (lastTime != -1) {
                content.put("last_time", lastTime);
            } else {
                content.putNull("last_time");
            }

        } catch (DateException e) {
            content.putNull("last_time");
        } catch (RuntimeException e) {
        }
        return content;
    }

    /**
     * Returns the end of the event's last occurrence in millis, or -1 when there is no start time
     * or no last occurrence can be found.
     */
    private static long calculateLastDate(ContentValues values, TimeZone tz)
            throws DateException {
        long lastMillis = -1;
        if (!values.containsKey("start_time_millis")) {
            if (values.containsKey("end_time_millis")
                    || isRecurrenceType(values)
                    || isExist(values,
                            "timezone")) {
                throw new RuntimeException("DTSTART field missing from event");
            }
        } else {
            long dtstartMillis = values.getAsLong("start_time_millis");

            Long dtEnd = 0L;
            if (values.containsKey("end_time_millis")) {
                dtEnd = values.getAsLong("end_time_millis");
            }

            boolean isRule = false;
            if (values.containsKey("rrule")) {
                isRule = true;
            } else {
                if (isRecurrenceType(values)) {
                    isRule = true;
                }
            }
            // A non-recurring event with a non-zero end uses that end directly; all other cases go
            // through the duration added to a start time.
            if (dtEnd != 0 && !isRule) {
                lastMillis = dtEnd;
            } else {
                Duration duration = new Duration();
                String durationString = values
                        .getAsString("duration");
                if (durationString != null) {
                    duration.parse(durationString);
                }

                String recurrenceRule = null;
                if (values.containsKey("rrule")) {
                    recurrenceRule = values
                            .getAsString("rrule");
                }
                // Only the rrule string feeds the recurrence set; an event that has just
                // recurrence_type reaches here with a null rule.
                RecurrenceSet recur = new RecurrenceSet(recurrenceRule);

                if (recur.hasRecurrence()) {
                    // The start is split into wall-clock fields in the event's zone.
                    // Calendar.MONTH and Time.month both count from zero, so no shift is needed.
                    Time dtstartLocal = new Time();
                    Calendar cal = Calendar.getInstance(tz);
                    cal.setTimeInMillis(dtstartMillis);
                    dtstartLocal.year = cal.get(Calendar.YEAR);
                    dtstartLocal.month = cal.get(Calendar.MONTH);
                    dtstartLocal.monthDay = cal.get(Calendar.DAY_OF_MONTH);
                    dtstartLocal.hour = cal.get(Calendar.HOUR_OF_DAY);
                    dtstartLocal.minute = cal.get(Calendar.MINUTE);
                    dtstartLocal.second = cal.get(Calendar.SECOND);
                    dtstartLocal.isDst = 0;
                    RecurrenceProcessor rp = new RecurrenceProcessor();
                    // -1 from the processor is returned as is, skipping the duration addition.
                    lastMillis = rp.getLastOccurence(dtstartLocal, recur, tz);
                    if (lastMillis == -1L) {
                        return lastMillis;
                    }
                } else {
                    lastMillis = dtstartMillis;
                }
                // The last occurrence's start, or the plain start, plus the parsed duration gives
                // the end of that occurrence.
                lastMillis = duration.addTo(lastMillis);
            }
        }
        return lastMillis;
    }

    /**
     * True when recurrence_type is present with a non-null value, regardless of what that value
     * is.
     */
    private static boolean isRecurrenceType(ContentValues values) {
        if (values.containsKey("recurrence_type")
                && values
                        .getAsString("recurrence_type") != null) {
            return true;
        }
        return false;
    }

    /**
     * True only when the key exists and holds a non-null value.
     */
    public static boolean isExist(ContentValues values, String key) {
        boolean isExist = values.containsKey(key);
        if (isExist && values.containsKey(key)) {
            if (null == values.getAsString(key)) {
                isExist = false;
            }
        }
        return isExist;
    }

    /**
     * Empty means no timezone_java key at all and no non-null timezone.
     */
    private static boolean isEmptyTimeZone(ContentValues map) {
        boolean res = !map.containsKey("timezone_java")
                && !isExist(map, "timezone");
        return res;
    }

    /**
     * Requires a non-empty timezone_java and no "timezone" key, even a null one.
     */
    private static boolean isTimeZoneByJava(ContentValues map) {
        boolean res = false;
        if (true == map.containsKey("timezone_java")
                && !map.containsKey("timezone")) {
            String timezonejava = map.getAsString("timezone_java");
            if (!TextUtils.isEmpty(timezonejava)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Tells whether a stored timezone_java is the Exchange marker rather than a zone name.
     */
    public static boolean isEASTimeZone(String eventTimezoneJava) {
        return MSTIMEZONE.equals(eventTimezoneJava);
    }
}
