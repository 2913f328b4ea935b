package com.rentebex.sonyericsson.mail.ui.calendar.helper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions for meeting data: the hex form of a global object id and iCalendar date-times.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte, e.g. {0x04, 0xE0} gives "04E0".
     */
    public static String toHexString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * The bytes of a hex string in either case; a trailing odd digit is ignored.
     */
    public static byte[] unHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The wall-clock time of millis in timeZone, in the form iCalendar puts after a TZID
     * parameter: "yyyyMMdd'T'HHmmss", with no zone suffix.
     */
    public static String toFormat2445(long millis, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }
}
