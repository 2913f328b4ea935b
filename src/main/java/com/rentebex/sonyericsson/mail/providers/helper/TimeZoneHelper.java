package com.rentebex.sonyericsson.mail.providers.helper;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a java.util.TimeZone as the Exchange ActiveSync time zone: a base64 TIME_ZONE_INFORMATION
 * blob of 172 bytes (MS-ASDTYPE 2.7.4), all numbers little-endian:
 * <pre>
 *   0 Bias          LONG      minutes, UTC = local time + Bias
 *   4 StandardName  WCHAR[32] UTF-16, NUL-terminated
 *  68 StandardDate  SYSTEMTIME when daylight time ends
 *  84 StandardBias  LONG      added to Bias in standard time
 *  88 DaylightName  WCHAR[32]
 * 152 DaylightDate  SYSTEMTIME when daylight time starts
 * 168 DaylightBias  LONG      added to Bias in daylight time
 * </pre>
 * A SYSTEMTIME is eight 16-bit values: year, month, day of week, day, hour, minute, second,
 * milliseconds. With year 0 it is a yearly rule: the day-th (5 = last) day of week (0 = Sunday)
 * of the month, at the local time just before the change. Month 0 means no daylight saving.
 * The rules are read from the zone's changes in the current year.
 */
public class TimeZoneHelper {

    static final int TZI_LENGTH = 172;
    static final int STANDARD_NAME = 4;
    static final int STANDARD_DATE = 68;
    static final int STANDARD_BIAS = 84;
    static final int DAYLIGHT_NAME = 88;
    static final int DAYLIGHT_DATE = 152;
    static final int DAYLIGHT_BIAS = 168;
    static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public TimeZoneHelper() {
    }

    /** The blob of the UTC zone, which all-day events without a zone get. */
    public static String getUTCTimeZone() {
        return new TimeZoneHelper().getTimeZoneToUTCToString(TimeZone.getTimeZone("UTC"));
    }

    public String getTimeZoneToUTCToString(TimeZone tz) {
        ByteBuffer tzi = ByteBuffer.allocate(TZI_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        int raw = tz.getRawOffset();
        tzi.putInt(0, -raw / 60000);
        putName(tzi, STANDARD_NAME, tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        long[] changes = findTransitions(tz, Calendar.getInstance(tz).get(Calendar.YEAR));
        if (changes.length == 2) {
            putName(tzi, DAYLIGHT_NAME, tz.getDisplayName(true, TimeZone.LONG, Locale.US));
            for (long change : changes) {
                int before = tz.getOffset(change - 1);
                int after = tz.getOffset(change);
                if (after > before) {
                    putRule(tzi, DAYLIGHT_DATE, change, before);
                    tzi.putInt(DAYLIGHT_BIAS, -(after - raw) / 60000);
                } else {
                    putRule(tzi, STANDARD_DATE, change, before);
                }
            }
        }
        return Base64.encodeToString(tzi.array(), Base64.NO_WRAP);
    }

    private static void putName(ByteBuffer tzi, int offset, String name) {
        if (name.length() > 31) {
            name = name.substring(0, 31);
        }
        byte[] bytes = name.getBytes(UTF_16LE);
        for (int i = 0; i < bytes.length; i++) {
            tzi.put(offset + i, bytes[i]);
        }
    }

    /** The change at UTC time change as a yearly rule in the local time before it. */
    private static void putRule(ByteBuffer tzi, int offset, long change, int offsetBefore) {
        GregorianCalendar local = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        local.setTimeInMillis(change + offsetBefore);
        int dom = local.get(Calendar.DAY_OF_MONTH);
        int week = dom + 7 > local.getActualMaximum(Calendar.DAY_OF_MONTH) ? 5 : (dom - 1) / 7 + 1;
        tzi.putShort(offset + 2, (short) (local.get(Calendar.MONTH) + 1));
        tzi.putShort(offset + 4, (short) (local.get(Calendar.DAY_OF_WEEK) - 1));
        tzi.putShort(offset + 6, (short) week);
        tzi.putShort(offset + 8, (short) local.get(Calendar.HOUR_OF_DAY));
        tzi.putShort(offset + 10, (short) local.get(Calendar.MINUTE));
        tzi.putShort(offset + 12, (short) local.get(Calendar.SECOND));
    }

    /** The UTC times in the year at which the zone's offset changes. */
    static long[] findTransitions(TimeZone tz, int year) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, Calendar.JANUARY, 1);
        long start = utc.getTimeInMillis();
        utc.set(year + 1, Calendar.JANUARY, 1);
        long end = utc.getTimeInMillis();
        List<Long> changes = new ArrayList<Long>();
        for (long t = start; t < end; t += DAY_MILLIS) {
            if (tz.getOffset(t) != tz.getOffset(t + DAY_MILLIS)) {
                long low = t;
                long high = t + DAY_MILLIS;
                while (high - low > 1) {
                    long mid = (low + high) >>> 1;
                    if (tz.getOffset(mid) == tz.getOffset(low)) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                }
                changes.add(high);
            }
        }
        long[] result = new long[changes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = changes.get(i);
        }
        return result;
    }
}
