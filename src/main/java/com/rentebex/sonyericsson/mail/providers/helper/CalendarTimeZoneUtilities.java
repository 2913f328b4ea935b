package com.rentebex.sonyericsson.mail.providers.helper;

import java.util.TimeZone;

/**
 * Time zone look-up for the event editor, which needs a zone id for every stored blob.
 */
public class CalendarTimeZoneUtilities {

    /** The zone of an EAS time zone blob; an unreadable blob gives the device's zone. */
    public static TimeZone tziStringToTimeZone(String timeZoneString) {
        return new MSTimeZone(timeZoneString).getTimeZone();
    }
}
