/*
 * Static helpers that move times to day boundaries or carry wall-clock fields from one time zone
 * to another.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.helper;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeHelper
{
    public static void checkifAllDay(boolean isAllDay,
            android.text.format.Time startTimeForException, Time endTimeForException)
    {
        // Only for all-day events: start goes to 00:00:00 of its day and end to 00:00:00 of the
        // following day, both in place. Example: end on the 2nd at 15:30 becomes the 3rd at 00:00,
        // and an end already at midnight still moves a day.
        if (isAllDay)
        {
            startTimeForException.hour = 0;
            startTimeForException.minute = 0;
            startTimeForException.second = 0;
            startTimeForException.normalize(true);
            endTimeForException.hour = 0;
            endTimeForException.minute = 0;
            endTimeForException.second = 0;
            // normalize carries a monthDay past month end into the next month.
            endTimeForException.monthDay++;
            endTimeForException.normalize(true);
        }
    }

    public static long changeTimeForUTC(TimeZone easTimeZone, long millis)
    {
        // Returns midnight, with milliseconds cleared, of the day containing millis as seen in
        // easTimeZone.
        Calendar msCalendar = Calendar.getInstance(easTimeZone);
        msCalendar.setTimeInMillis(millis);
        msCalendar.set(Calendar.HOUR_OF_DAY, 0);
        msCalendar.set(Calendar.MINUTE, 0);
        msCalendar.set(Calendar.SECOND, 0);
        msCalendar.set(Calendar.MILLISECOND, 0);
        return msCalendar.getTimeInMillis();
    }
    
    public static long changeTimeFromMS(long millis, TimeZone currentTimeZone, TimeZone msTimezone)
    {
        // Keeps the wall-clock fields of millis in currentTimeZone and returns the instant with
        // those fields in msTimezone; clear() leaves milliseconds at zero. Example: 10:00 in a
        // UTC+8 zone maps to 10:00 UTC, eight hours later.
        Calendar msCalendar = Calendar.getInstance(msTimezone);
        msCalendar.clear();
        Calendar calendar = Calendar.getInstance(currentTimeZone);
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int monthDay = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        msCalendar.set(Calendar.YEAR, year);
        msCalendar.set(Calendar.MONTH, month);
        msCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
        msCalendar.set(Calendar.HOUR_OF_DAY, hour);
        msCalendar.set(Calendar.MINUTE, minute);
        msCalendar.set(Calendar.SECOND, second);
        return msCalendar.getTimeInMillis();
    }
    

}
