/*
 * Formats epoch milliseconds as compact calendar text in a chosen time zone: the year, then a
 * two-digit month and day, and optionally T followed by two-digit hour, minute and second. A
 * trailing Z is added only when the zone is the shared GMT instance, which the single-argument
 * form always passes together with the time part.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MeetingModel {
    public static final String UID = "uid";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String START_TIME_MILLIS = "start_time_millis";
    public static final String END_TIME_MILLIS = "end_time_millis";
    public static final String DURATION = "duration";
    public static final String ALL_DAY_EVENT = "all_day_event";
    public static final String BUSY_STATUS = "busy_status";
    public static final String MEETING_STATUS = "meeting_status";
    public static final String TIMEZONE = "timezone";
    public static final String SENSITIVITY = "sensitivity";
    public static final String SUBJECT = "subject";
    public static final String LOCATION = "location";
    public static final String ORGANIZER_NAME = "organizer_name";
    public static final String ORGANIZER_EMAIL = "organizer_email";
    public static final String RRULE = "rrule";
    public static final String RECURRENCE_ID = "recurrence_id";
    public static final String EXRULE = "exrule";
    public static final String BODY = "body";
    public static final String DT_STAMP = "dt_stamp";
    public static final String ORIGINAL_EVENT_ID = "original_event_id";

    /**
     * Indexed directly by value, so entry n is the zero-padded text of n for 0 through 12.
     */
    static final String[] sTwoCharacterNumbers = { "00", "01", "02", "03",
            "04", "05", "06", "07", "08", "09", "10", "11", "12" };
    /**
     * millisToEasDateTime compares zones by reference, so only this exact instance earns the Z
     * suffix; another GMT TimeZone object does not.
     */
    static final TimeZone sGmtTimeZone = TimeZone.getTimeZone("GMT");

    public static String millisToEasDateTime(long millis, TimeZone tz,
            boolean withTime) {
        StringBuilder sb = new StringBuilder();
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTimeInMillis(millis);
        sb.append(cal.get(Calendar.YEAR));
        // Calendar months count from 0, so adding 1 turns month index 2 into "03".
        sb.append(formatTwo(cal.get(Calendar.MONTH) + 1));
        sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
        if (withTime) {
            sb.append('T');
            sb.append(formatTwo(cal.get(Calendar.HOUR_OF_DAY)));
            sb.append(formatTwo(cal.get(Calendar.MINUTE)));
            sb.append(formatTwo(cal.get(Calendar.SECOND)));
            if (tz == sGmtTimeZone) {
                sb.append('Z');
            }
        }

        return sb.toString();
    }

    /**
     * Values up to 12 come from the lookup table, e.g. 5 gives "05"; larger ones such as 27
     * already have two digits and go through Integer.toString.
     */
    static String formatTwo(int num) {
        if (num <= 12) {
            return sTwoCharacterNumbers[num];
        } else {
            return Integer.toString(num);
        }
    }

    public static String millisToEasDateTime(long millis) {
        return millisToEasDateTime(millis, sGmtTimeZone, true);
    }
}
