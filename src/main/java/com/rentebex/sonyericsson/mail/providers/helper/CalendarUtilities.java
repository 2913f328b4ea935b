package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.sync_calendar.SyncModel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between the account's calendar store (EAS values) and the phone's calendar
 * (CalendarContract), and the phone calendar that mirrors an EAS calendar folder.
 */
public class CalendarUtilities {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String ACCOUNT_TYPE = "com.rentebex.sonyericsson.mail";

    /** EAS compact UTC date-time, e.g. "20240110T090000Z". */
    public static String millisToEasDateTime(long millis) {
        GregorianCalendar cal = new GregorianCalendar(UTC);
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /** An all-day time at UTC midnight moved to midnight of the same date in the zone. */
    public static long getLocalAllDayCalendarTime(long time, TimeZone localTimeZone) {
        return sameDate(time, UTC, localTimeZone);
    }

    /** A midnight in the zone moved to UTC midnight of the same date, as all-day times are kept. */
    public static long getUtcAllDayCalendarTime(long time, TimeZone localTimeZone) {
        return sameDate(time, localTimeZone, UTC);
    }

    private static long sameDate(long time, TimeZone from, TimeZone to) {
        GregorianCalendar in = new GregorianCalendar(from);
        in.setTimeInMillis(time);
        GregorianCalendar out = new GregorianCalendar(to);
        out.clear();
        out.set(in.get(Calendar.YEAR), in.get(Calendar.MONTH), in.get(Calendar.DAY_OF_MONTH));
        return out.getTimeInMillis();
    }

    public static String timeZoneToTziString(TimeZone tz) {
        return new TimeZoneHelper().getTimeZoneToUTCToString(tz);
    }

    /** The zone of an EAS time zone blob, or null when the blob cannot be read. */
    public static TimeZone tziStringToTimeZone(String timeZoneString) {
        MSTimeZone msTimeZone = new MSTimeZone(timeZoneString);
        return msTimeZone.mValid ? msTimeZone.getTimeZone() : null;
    }

    /** EAS busy status (0 free, 1 tentative, 2 busy, 3 out of office) as the attendee's answer. */
    public static int attendeeStatusFromBusyStatus(int busyStatus) {
        switch (busyStatus) {
            case 1:
                return Attendees.ATTENDEE_STATUS_TENTATIVE;
            case 2:
            case 3:
                return Attendees.ATTENDEE_STATUS_ACCEPTED;
            default:
                return Attendees.ATTENDEE_STATUS_NONE;
        }
    }

    /** CalendarContract access level as EAS sensitivity (0 normal, 2 private, 3 confidential). */
    public static int decodeVisibilityToInt(int visibility) {
        switch (visibility) {
            case Events.ACCESS_PRIVATE:
                return 2;
            case Events.ACCESS_CONFIDENTIAL:
                return 3;
            default:
                return 0;
        }
    }

    public static String decodeVisibility(int visibility) {
        return Integer.toString(decodeVisibilityToInt(visibility));
    }

    /**
     * Adds the phone calendar for the account's folder (its _SYNC_ID is the folder id) and returns
     * its id, or -1 when the insert fails.
     */
    public static long createCalendar(ContentResolver cr, String account, String folderId,
            String displayName, String accountType) {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, account);
        cv.put(Calendars.ACCOUNT_TYPE, accountType);
        cv.put(Calendars._SYNC_ID, folderId);
        cv.put(Calendars.NAME, displayName);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
        cv.put(Calendars.CALENDAR_COLOR, ColorTables.getColor(cr, folderId));
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, account);
        cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars.VISIBLE, 1);
        Uri uri = cr.insert(SyncModel.asSyncAdapter(Calendars.CONTENT_URI, account, accountType), cv);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /** Gives the phone calendar of the folder with this row id the new color. */
    public static void changeColorOfCalendar(ContentResolver cr, long folderRowId, int color) {
        String folderId = null;
        Cursor c = cr.query(ContentUris.withAppendedId(EasCalendar.Folders.CONTENT_URI, folderRowId),
                new String[] { "folder_id" }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    folderId = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (folderId == null) {
            return;
        }
        c = cr.query(Calendars.CONTENT_URI, new String[] { Calendars._ID, Calendars.ACCOUNT_NAME },
                Calendars.ACCOUNT_TYPE + "=? AND " + Calendars._SYNC_ID + "=?",
                new String[] { ACCOUNT_TYPE, folderId }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put(Calendars.CALENDAR_COLOR, color);
                    cr.update(SyncModel.asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI,
                            c.getLong(0)), c.getString(1), ACCOUNT_TYPE), cv, null, null);
                }
            } finally {
                c.close();
            }
        }
    }
}
