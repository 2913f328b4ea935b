/*
 * Holds a signed duration as separate unit counts and turns it into milliseconds. parse fills the
 * fields from text, and getMillis and addTo read them. For example, "-PT1H30M" gives sign -1,
 * hours 1 and minutes 30, and getMillis then returns -5,400,000.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

/**
 * An RFC 2445 DURATION value such as "PT1H30M", "P1D", "P2W" or "-PT15M". The form "P5400S",
 * without the T, is read as well, since the calendar store writes durations that way.
 */
public class Duration {

    public int sign = 1;
    public int weeks;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;

    public Duration() {
    }

    /**
     * Reads the text into the fields. A missing P, a number without a unit or an unknown unit
     * throws DateException.
     */
    public void parse(String str) throws DateException {
        // Every field is reset first, so a parse that throws part way keeps only the units read
        // before the error.
        sign = 1;
        weeks = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;
        if (str == null) {
            throw new DateException("Duration is null");
        }
        int len = str.length();
        int index = 0;
        if (len > 0 && (str.charAt(0) == '-' || str.charAt(0) == '+')) {
            sign = str.charAt(0) == '-' ? -1 : 1;
            index++;
        }
        if (index >= len || str.charAt(index) != 'P') {
            throw new DateException("Duration.parse(str='" + str + "') expected 'P'");
        }
        index++;
        int n = 0;
        boolean units = false;
        boolean digits = false;
        // n collects the digits of the current number until a unit letter stores it. A T may stand
        // anywhere no number is pending, which is why "P5400S" and "PT5400S" both give seconds
        // 5400.
        for (; index < len; index++) {
            char c = str.charAt(index);
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                digits = true;
            } else if (c == 'T') {
                if (digits) {
                    throw new DateException("Duration.parse(str='" + str + "') number before 'T'");
                }
            } else if (!digits) {
                throw new DateException("Duration.parse(str='" + str + "') unit without number");
            } else {
                // A unit seen twice keeps its last value, so "PT1H2H" gives hours 2.
                switch (c) {
                    case 'W':
                        weeks = n;
                        break;
                    case 'D':
                        days = n;
                        break;
                    case 'H':
                        hours = n;
                        break;
                    case 'M':
                        minutes = n;
                        break;
                    case 'S':
                        seconds = n;
                        break;
                    default:
                        throw new DateException("Duration.parse(str='" + str + "') unexpected char '"
                                + c + "'");
                }
                n = 0;
                digits = false;
                units = true;
            }
        }
        // A trailing number without a unit ("P1") is rejected here, and so is text with no unit at
        // all ("P", "PT").
        if (digits || !units) {
            throw new DateException("Duration.parse(str='" + str + "') has no value with a unit");
        }
    }

    public long getMillis() {
        // The sign is folded into the factor, so every unit is negated together. The sums are
        // long, so 2 weeks give 1000 * 1,209,600 = 1,209,600,000.
        long factor = 1000L * sign;
        return factor * ((7L * 24 * 60 * 60 * weeks) + (24L * 60 * 60 * days)
                + (60L * 60 * hours) + (60L * minutes) + seconds);
    }

    public long addTo(long millis) {
        return millis + getMillis();
    }
}
