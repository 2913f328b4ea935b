package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers shared by the calendar screens.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The beginTime extra of the intent, or now when it has none.
     */
    public static long timeFromIntentInMillis(Intent intent) {
        long millis = intent.getLongExtra("beginTime", -1);
        if (millis <= 0) {
            millis = System.currentTimeMillis();
        }
        return millis;
    }

    /**
     * An all-day occurrence's start as the UTC time of its midnight in the event's zone, e.g. the
     * occurrence of 2024-05-10 (00:00 UTC) in Europe/Berlin gives "20240509T220000Z". The EAS
     * exception start of an all-day series is keyed this way.
     */
    public static String getFormat2445(TimeZone timeZone, long millis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(millis);
        Calendar local = Calendar.getInstance(timeZone);
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return formatUtc(local.getTimeInMillis());
    }

    /**
     * The start of one occurrence as an EAS exception time: for an all-day series as
     * getFormat2445 gives it, otherwise the instant in UTC.
     */
    public static String getExceptionTime(boolean allDay, TimeZone timeZone, long millis) {
        return allDay ? getFormat2445(timeZone, millis) : formatUtc(millis);
    }

    private static String formatUtc(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }
}
