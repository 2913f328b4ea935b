package com.rentebex.sonyericsson.mail.providers.helper;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Reads the Exchange ActiveSync time zone, a base64 TIME_ZONE_INFORMATION blob (layout in
 * TimeZoneHelper), into a java.util.TimeZone and into the pieces of an iCalendar VTIMEZONE.
 * Offsets are minutes east of UTC. getTimeZone gives a zone of the system whose offsets match the
 * blob's rules in the current year, the device's own zone first, so its id works with
 * android.text.format.Time; a blob that no such zone matches gives a SimpleTimeZone. A missing or
 * unreadable blob stands for the device's zone.
 */
public class MSTimeZone {

    private static final HashMap<String, TimeZone> sZones = new HashMap<String, TimeZone>();

    private final String mTzi;
    boolean mValid;
    private int mBias;
    private int mStandardBias;
    private int mDaylightBias;
    private String mStandardName;
    private String mDaylightName;
    private final int[] mStandardDate = new int[8];
    private final int[] mDaylightDate = new int[8];

    public MSTimeZone(String tzi) {
        mValid = read(tzi);
        if (!mValid) {
            tzi = new TimeZoneHelper().getTimeZoneToUTCToString(TimeZone.getDefault());
            read(tzi);
        }
        mTzi = tzi;
    }

    private boolean read(String tzi) {
        if (tzi == null) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(tzi, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (bytes.length < TimeZoneHelper.TZI_LENGTH) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        mBias = b.getInt(0);
        mStandardName = readName(bytes, TimeZoneHelper.STANDARD_NAME);
        mStandardBias = b.getInt(TimeZoneHelper.STANDARD_BIAS);
        mDaylightName = readName(bytes, TimeZoneHelper.DAYLIGHT_NAME);
        mDaylightBias = b.getInt(TimeZoneHelper.DAYLIGHT_BIAS);
        for (int i = 0; i < 8; i++) {
            mStandardDate[i] = b.getShort(TimeZoneHelper.STANDARD_DATE + 2 * i);
            mDaylightDate[i] = b.getShort(TimeZoneHelper.DAYLIGHT_DATE + 2 * i);
        }
        return true;
    }

    private static String readName(byte[] bytes, int offset) {
        int len = 0;
        while (len < 64 && (bytes[offset + len] != 0 || bytes[offset + len + 1] != 0)) {
            len += 2;
        }
        return new String(bytes, offset, len, TimeZoneHelper.UTF_16LE);
    }

    private boolean hasDaylight() {
        return mStandardDate[1] != 0 && mDaylightDate[1] != 0
                && mStandardBias - mDaylightBias > 0;
    }

    public TimeZone getTimeZone() {
        synchronized (sZones) {
            TimeZone zone = sZones.get(mTzi);
            if (zone == null) {
                zone = findZone();
                sZones.put(mTzi, zone);
            }
            return (TimeZone) zone.clone();
        }
    }

    private TimeZone findZone() {
        int raw = getStandardOffset() * 60000;
        SimpleTimeZone rules = new SimpleTimeZone(raw, "");
        if (hasDaylight()) {
            int[] s = mDaylightDate;
            int[] e = mStandardDate;
            try {
                rules = new SimpleTimeZone(raw, "", s[1] - 1, ruleDay(s), ruleDayOfWeek(s),
                        ruleTime(s), SimpleTimeZone.WALL_TIME, e[1] - 1, ruleDay(e),
                        ruleDayOfWeek(e), ruleTime(e), SimpleTimeZone.WALL_TIME,
                        getDaylightOffset() * 60000);
            } catch (IllegalArgumentException ex) {
                // a rule SimpleTimeZone refuses (such as day 0) leaves the zone without daylight
            }
        }
        List<String> ids = new ArrayList<String>();
        ids.add(TimeZone.getDefault().getID());
        ids.add("UTC");
        for (String id : TimeZone.getAvailableIDs(raw)) {
            ids.add(id);
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        long[] changes = TimeZoneHelper.findTransitions(rules, year);
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, Calendar.JANUARY, 1, 12, 0);
        long noon = utc.getTimeInMillis();
        for (String id : ids) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if (zone.getRawOffset() != raw) {
                continue;
            }
            boolean same = true;
            for (int day = 0; same && day < 366; day++) {
                long t = noon + day * 24L * 60 * 60 * 1000;
                same = zone.getOffset(t) == rules.getOffset(t);
            }
            for (int i = 0; same && i < changes.length; i++) {
                same = zone.getOffset(changes[i] - 60000) == rules.getOffset(changes[i] - 60000)
                        && zone.getOffset(changes[i]) == rules.getOffset(changes[i]);
            }
            if (same) {
                return zone;
            }
        }
        int minutes = Math.abs(raw) / 60000;
        rules.setID(String.format(Locale.US, "GMT%c%02d:%02d", raw < 0 ? '-' : '+',
                minutes / 60, minutes % 60));
        return rules;
    }

    /** SimpleTimeZone day: the week (-1 = last) for a yearly rule, the date for a fixed one. */
    private static int ruleDay(int[] date) {
        if (date[0] != 0) {
            return date[3];
        }
        return date[3] >= 5 ? -1 : date[3];
    }

    private static int ruleDayOfWeek(int[] date) {
        return date[0] != 0 ? 0 : date[2] + Calendar.SUNDAY;
    }

    private static int ruleTime(int[] date) {
        return ((date[4] * 60 + date[5]) * 60 + date[6]) * 1000;
    }

    /** Minutes east of UTC in standard time, e.g. 60 for Central European Time. */
    public int getStandardOffset() {
        return -(mBias + mStandardBias);
    }

    /** Minutes that daylight time adds to the standard offset; 0 without daylight saving. */
    public int getDaylightOffset() {
        return hasDaylight() ? mStandardBias - mDaylightBias : 0;
    }

    public String getStandardTime() {
        return mStandardName;
    }

    /** The daylight name, or null when the blob has none. */
    public String getDaylightTime() {
        return mDaylightName.length() == 0 ? null : mDaylightName;
    }

    /** The RRULE line of the VTIMEZONE STANDARD part, or null without a yearly rule. */
    public String getStandardRRule() {
        return hasDaylight() ? rrule(mStandardDate) : null;
    }

    public String getDaylightRRule() {
        return hasDaylight() ? rrule(mDaylightDate) : null;
    }

    /** The local start of standard time as RFC 2445 text, first taken in 1970. */
    public String getStandardDTSTART() {
        return hasDaylight() ? dtstart(mStandardDate) : "19700101T000000";
    }

    public String getDaylightDTSTART() {
        return hasDaylight() ? dtstart(mDaylightDate) : "19700101T000000";
    }

    private static String rrule(int[] date) {
        if (date[0] != 0) {
            return null;
        }
        String[] days = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
        return "RRULE:FREQ=YEARLY;BYMONTH=" + date[1] + ";BYDAY=" + (date[3] >= 5 ? -1 : date[3])
                + days[date[2]];
    }

    private static String dtstart(int[] date) {
        int year = date[0] != 0 ? date[0] : 1970;
        int day = date[3];
        if (date[0] == 0) {
            GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(year, date[1] - 1, 1);
            int length = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int first = 1 + (date[2] - (c.get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7;
            day = first + 7 * (date[3] - 1);
            while (day > length) {
                day -= 7;
            }
        }
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", year, date[1], day, date[4],
                date[5], date[6]);
    }
}
