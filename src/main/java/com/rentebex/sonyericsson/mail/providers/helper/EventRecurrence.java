/*
 * Parses a recurrence rule into public fields, writes the fields back as rule text, and turns
 * common rules into the editor's repeat labels. toString, getRepeatString and the repeatsOn checks
 * read only the fields, which parse or the caller fills. setStartDate must be called for a yearly
 * label to include a date. Weekdays are kept as single bits from SU to SA, and the static helpers
 * convert between those bits, Time week days, java.util.Calendar days and two-letter names.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.res.Resources;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An RFC 2445 RRULE value ("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE") as fields. Only the parts the
 * calendar uses are kept: FREQ, UNTIL, COUNT, INTERVAL, WKST, BYDAY, BYMONTHDAY, BYMONTH and
 * BYSETPOS; other parts are skipped. Arrays may be longer than their counts: the counts say how
 * many entries are in use.
 */
public class EventRecurrence {

    /**
     * Frequency codes; each is also the index of its name in FREQ_NAMES, and 0 stands for no
     * frequency.
     */
    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    /** Day bits, Sunday first; Time.weekDay n is SU shifted left by n. */
    public static final int SU = 0x00010000;
    public static final int MO = 0x00020000;
    public static final int TU = 0x00040000;
    public static final int WE = 0x00080000;
    public static final int TH = 0x00100000;
    public static final int FR = 0x00200000;
    public static final int SA = 0x00400000;

    /**
     * Index 0 is null so the codes 1 to 7 index it directly; toString checks the range before
     * reading it.
     */
    private static final String[] FREQ_NAMES = {
            null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"
    };
    /**
     * Indexed by Time week day, so DAY_NAMES[i] is the name of the bit SU << i.
     */
    private static final String[] DAY_NAMES = {
            "SU", "MO", "TU", "WE", "TH", "FR", "SA"
    };

    /**
     * A value of 0 for freq, count, interval or wkst means the part was absent, and toString
     * leaves it out; until is kept as the raw text.
     */
    public int freq;
    public String until;
    public int count;
    public int interval;
    public int wkst;

    /**
     * byday[i] is a day bit and bydayNum[i] its signed ordinal, 0 when none; "-1FR" is FR with -1,
     * the last Friday.
     */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;
    public int[] bysetpos;
    public int bysetposCount;

    /**
     * Only getRepeatString reads this, for the date in the yearly label.
     */
    private Time mStartDate;

    /**
     * Replaces every field with the parts of the rule; a leading "RRULE:" is allowed. Unknown parts
     * are skipped; a bad frequency, day or number throws IllegalArgumentException.
     */
    public void parse(String recur) {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = 0;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthday = null;
        bymonthdayCount = 0;
        bymonth = null;
        bymonthCount = 0;
        bysetpos = null;
        bysetposCount = 0;
        if (recur == null) {
            return;
        }
        // The prefix check is case-sensitive, while part names, frequencies and day names below
        // are matched ignoring case.
        if (recur.startsWith("RRULE:")) {
            recur = recur.substring(6);
        }
        // Parts without '=' are skipped, so an empty rule leaves every field at zero; a part given
        // twice keeps its last value.
        for (String part : recur.trim().split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = part.substring(0, eq).trim().toUpperCase();
            String value = part.substring(eq + 1).trim();
            if ("FREQ".equals(name)) {
                freq = 0;
                // Starting at SECONDLY skips the null name at index 0.
                for (int i = SECONDLY; i <= YEARLY; i++) {
                    if (FREQ_NAMES[i].equalsIgnoreCase(value)) {
                        freq = i;
                    }
                }
                if (freq == 0) {
                    throw new IllegalArgumentException("Bad FREQ: " + value);
                }
            } else if ("UNTIL".equals(name)) {
                until = value;
            } else if ("COUNT".equals(name)) {
                count = Integer.parseInt(value);
            } else if ("INTERVAL".equals(name)) {
                interval = Integer.parseInt(value);
            } else if ("WKST".equals(name)) {
                wkst = string2Day(value);
            } else if ("BYDAY".equals(name)) {
                String[] days = value.split(",");
                byday = new int[days.length];
                bydayNum = new int[days.length];
                bydayCount = days.length;
                for (int i = 0; i < days.length; i++) {
                    String d = days[i].trim();
                    // The day name is always the last two characters and whatever comes before is
                    // the ordinal: "+2TU" gives 2 and TU, "FR" gives 0 and FR, and a one-letter
                    // entry is rejected.
                    int split = d.length() - 2;
                    if (split < 0) {
                        throw new IllegalArgumentException("Bad BYDAY: " + value);
                    }
                    byday[i] = string2Day(d.substring(split));
                    String num = d.substring(0, split);
                    if (num.startsWith("+")) {
                        num = num.substring(1);
                    }
                    bydayNum[i] = num.length() == 0 ? 0 : Integer.parseInt(num);
                }
            } else if ("BYMONTHDAY".equals(name)) {
                bymonthday = parseList(value);
                bymonthdayCount = bymonthday.length;
            } else if ("BYMONTH".equals(name)) {
                bymonth = parseList(value);
                bymonthCount = bymonth.length;
            } else if ("BYSETPOS".equals(name)) {
                bysetpos = parseList(value);
                bysetposCount = bysetpos.length;
            }
        }
    }

    /**
     * Splits a comma list into ints, dropping a leading plus; a non-number throws
     * NumberFormatException, which is an IllegalArgumentException.
     */
    private static int[] parseList(String value) {
        String[] items = value.split(",");
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.startsWith("+")) {
                item = item.substring(1);
            }
            result[i] = Integer.parseInt(item);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // An unset frequency still writes "FREQ=" with no name, so the output always begins with
        // that part.
        s.append("FREQ=").append(freq >= SECONDLY && freq <= YEARLY ? FREQ_NAMES[freq] : "");
        if (until != null) {
            s.append(";UNTIL=").append(until);
        }
        if (count != 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval != 0) {
            s.append(";INTERVAL=").append(interval);
        }
        if (wkst != 0) {
            s.append(";WKST=").append(day2String(wkst));
        }
        if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    s.append(',');
                }
                // The ordinal is written as a plain int, so "+2TU" comes back as "2TU" and "-1FR"
                // unchanged.
                if (bydayNum != null && bydayNum[i] != 0) {
                    s.append(bydayNum[i]);
                }
                s.append(day2String(byday[i]));
            }
        }
        // Only the first count entries of each list are written, since the arrays may be longer.
        appendList(s, "BYMONTHDAY", bymonthday, bymonthdayCount);
        appendList(s, "BYMONTH", bymonth, bymonthCount);
        appendList(s, "BYSETPOS", bysetpos, bysetposCount);
        return s.toString();
    }

    private static void appendList(StringBuilder s, String name, int[] list, int cnt) {
        if (cnt > 0) {
            s.append(';').append(name).append('=');
            for (int i = 0; i < cnt; i++) {
                if (i > 0) {
                    s.append(',');
                }
                s.append(list[i]);
            }
        }
    }

    /** The first occurrence, used by getRepeatString for the yearly date. */
    public void setStartDate(Time date) {
        mStartDate = date;
    }

    /**
     * A label for the rule in the wording of the event editor's repeat choices; a rule those
     * choices cannot show gets the custom label.
     */
    public String getRepeatString(Resources r) {
        // Any interval above 1 is custom before the frequency is looked at; 0 and 1 both fall
        // through.
        if (interval > 1) {
            return r.getString(R.string.custom);
        }
        switch (freq) {
            case DAILY:
                return r.getString(R.string.daily);
            case WEEKLY:
                return repeatsOnEveryWeekDay() ? r.getString(R.string.every_weekday)
                        : r.getString(R.string.custom);
            case MONTHLY:
                return repeatsMonthlyOnDayCount() ? r.getString(R.string.monthly)
                        : r.getString(R.string.monthly_on_day);
            case YEARLY:
                // Without a start date the yearly label is filled with an empty date.
                String date = "";
                if (mStartDate != null) {
                    DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
                    // The date is formatted in the start date's own zone so the day shown matches
                    // the event's day.
                    format.setTimeZone(TimeZone.getTimeZone(mStartDate.timezone));
                    date = format.format(new Date(mStartDate.toMillis(false)));
                }
                return r.getString(R.string.yearly, date);
            default:
                return r.getString(R.string.custom);
        }
    }

    /** True for a weekly rule on exactly the five days Monday to Friday. */
    public boolean repeatsOnEveryWeekDay() {
        if (freq != WEEKLY || bydayCount != 5) {
            return false;
        }
        for (int i = 0; i < bydayCount; i++) {
            // Only the five day bits are checked for weekend days; the ordinals in bydayNum are
            // not looked at.
            if (byday[i] == SU || byday[i] == SA) {
                return false;
            }
        }
        return true;
    }

    /** True for a monthly rule on one weekday of a given week ("the second Tuesday"). */
    public boolean repeatsMonthlyOnDayCount() {
        // A single BYDAY entry with no BYMONTHDAY counts, whatever its ordinal; any other monthly
        // rule gets the monthly_on_day label in getRepeatString.
        return freq == MONTHLY && bydayCount == 1 && bymonthdayCount == 0;
    }

    /** java.util.Calendar.SUNDAY (1) .. SATURDAY (7) to SU .. SA. */
    public static int calendarDay2Day(int day) {
        if (day < 1 || day > 7) {
            throw new IllegalArgumentException("bad day argument: " + day);
        }
        // Calendar days start at 1, so Calendar.MONDAY (2) gives SU << 1, which is MO.
        return SU << (day - 1);
    }

    /** Time.SUNDAY (0) .. Time.SATURDAY (6) to SU .. SA. */
    public static int timeDay2Day(int day) {
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException("bad day argument: " + day);
        }
        // Time.WEDNESDAY (3) gives SU << 3, which is WE.
        return SU << day;
    }

    /** SU .. SA to Time.SUNDAY (0) .. Time.SATURDAY (6). */
    static int day2TimeDay(int day) {
        // WE is 0x00080000 with 19 trailing zeros, giving 3. Zero gives 32 - 16 = 16, and a mix
        // such as MO | TU has two bits, so both throw.
        int timeDay = Integer.numberOfTrailingZeros(day) - 16;
        if (timeDay < 0 || timeDay > 6 || Integer.bitCount(day) != 1) {
            throw new IllegalArgumentException("bad day argument: " + day);
        }
        return timeDay;
    }

    public static String day2String(int day) {
        // Throws for anything but a single day bit, via day2TimeDay.
        return DAY_NAMES[day2TimeDay(day)];
    }

    private static int string2Day(String name) {
        // Returns SU shifted by the matching index; parse uses it for WKST and BYDAY values.
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equalsIgnoreCase(name)) {
                return SU << i;
            }
        }
        throw new IllegalArgumentException("Bad day: " + name);
    }
}
