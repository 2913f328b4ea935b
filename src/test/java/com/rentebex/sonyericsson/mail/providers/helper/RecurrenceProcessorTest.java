/*
 * Exercises iCalendar recurrence rules: EventRecurrence parses and writes rule text, and
 * RecurrenceProcessor expands a rule with optional exception dates into the occurrence times
 * inside a range. The expand helper parses the start as UTC fields and lets the processor place
 * them as wall-clock time in the given zone. It then formats each result back in that zone, so
 * expectations read as local "yyyyMMddHHmm" strings. The dates sit near month ends, a leap day and
 * a daylight-saving switch.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceProcessorTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Wall-clock start times in tz, as "yyyyMMddHHmm", of the occurrences in [from, to). */
    private static List<String> expand(String rrule, String exdate, String start, TimeZone tz,
            String from, String to) throws Exception {
        Time dtstart = new Time(Time.TIMEZONE_UTC);
        dtstart.parse(start);
        // Only the rule and the exception dates are given to RecurrenceSet; its two middle parts
        // stay null.
        long[] times = new RecurrenceProcessor().expand(dtstart,
                new RecurrenceSet(rrule, null, null, exdate), millis(from), millis(to), tz);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        f.setTimeZone(tz);
        List<String> result = new ArrayList<String>();
        for (long t : times) {
            result.add(f.format(t));
        }
        return result;
    }

    private static long millis(String utc) {
        Time t = new Time(Time.TIMEZONE_UTC);
        t.parse(utc);
        return t.toMillis(false);
    }

    @Test
    public void parsesAndWritesRules() {
        EventRecurrence r = new EventRecurrence();
        // The second BYDAY entry, -1FR, is stored as the day FR in byday with its ordinal -1 at
        // the same index in bydayNum.
        r.parse("FREQ=MONTHLY;INTERVAL=2;COUNT=5;BYDAY=2TU,-1FR;BYSETPOS=1;WKST=SU");
        assertEquals(EventRecurrence.MONTHLY, r.freq);
        assertEquals(2, r.bydayCount);
        assertEquals(EventRecurrence.FR, r.byday[1]);
        assertEquals(-1, r.bydayNum[1]);
        // toString writes the parts in its own fixed order, with COUNT before INTERVAL and WKST
        // before BYDAY, not in the order they were parsed.
        assertEquals("FREQ=MONTHLY;COUNT=5;INTERVAL=2;WKST=SU;BYDAY=2TU,-1FR;BYSETPOS=1",
                r.toString());

        r.parse("FREQ=MONTHLY;BYDAY=3WE");
        assertTrue(r.repeatsMonthlyOnDayCount());
        // The same object is reused, so parse must clear earlier fields: the COUNT of 5 from the
        // first rule reads back as 0 here.
        r.parse("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;UNTIL=20240131T000000Z");
        assertTrue(r.repeatsOnEveryWeekDay());
        assertEquals("20240131T000000Z", r.until);
        assertEquals(0, r.count);
    }

    @Test
    public void expandsEachFrequency() throws Exception {
        // 1 January 2024 is a Monday
        String start = "20240101T090000";
        String from = "20240101T000000Z";
        String to = "20300101T000000Z";
        assertEquals(Arrays.asList("202401010900", "202401020900", "202401030900"),
                expand("FREQ=DAILY;COUNT=3", null, start, UTC, from, to));
        // INTERVAL=2 skips the week of 8 January, giving Monday 1, Wednesday 3, then Monday 15
        // January.
        assertEquals(Arrays.asList("202401010900", "202401030900", "202401150900"),
                expand("FREQ=WEEKLY;INTERVAL=2;COUNT=3;BYDAY=MO,WE", null, start, UTC, from, to));
        // February and April have no 31st, so they yield no occurrence rather than a clamped date.
        assertEquals(Arrays.asList("202401310900", "202403310900", "202405310900"),
                expand("FREQ=MONTHLY;COUNT=3;BYMONTHDAY=31", null, "20240131T090000", UTC,
                        from, to));
        // -1FR picks the last Friday of each month: 26 January, 23 February and 29 March 2024.
        assertEquals(Arrays.asList("202401260900", "202402230900", "202403290900"),
                expand("FREQ=MONTHLY;COUNT=3;BYDAY=-1FR", null, start, UTC, from, to));
        assertEquals(Arrays.asList("202401090900", "202402130900"),
                expand("FREQ=MONTHLY;COUNT=2;BYDAY=2TU", null, start, UTC, from, to));
        // A rule that starts on 29 February repeats only in leap years, so its second occurrence
        // is in 2028.
        assertEquals(Arrays.asList("202402290900", "202802290900"),
                expand("FREQ=YEARLY;COUNT=2", null, "20240229T090000", UTC, from, to));
        // 4TH with BYMONTH=11 gives the fourth Thursday of November: 28 November 2024 and 27
        // November 2025.
        assertEquals(Arrays.asList("202411280900", "202511270900"),
                expand("FREQ=YEARLY;COUNT=2;BYMONTH=11;BYDAY=4TH", null, start, UTC, from, to));
    }

    @Test
    public void honoursUntilCountExceptionsAndRange() throws Exception {
        String start = "20240101T090000";
        // UNTIL is inclusive, so the occurrence at exactly 3 January 09:00Z is kept.
        assertEquals(Arrays.asList("202401010900", "202401020900", "202401030900"),
                expand("FREQ=DAILY;UNTIL=20240103T090000Z", null, start, UTC, "20240101T000000Z",
                        "20250101T000000Z"));
        // the excluded day still counts toward COUNT
        assertEquals(Arrays.asList("202401010900", "202401030900"),
                expand("FREQ=DAILY;COUNT=3", "20240102T090000Z,", start, UTC, "20240101T000000Z",
                        "20250101T000000Z"));
        // an endless rule, read only inside the range
        assertEquals(Arrays.asList("202406050900", "202406060900"),
                expand("FREQ=DAILY", null, start, UTC, "20240605T000000Z", "20240607T000000Z"));

        Time dtstart = new Time(Time.TIMEZONE_UTC);
        dtstart.parse(start);
        RecurrenceProcessor rp = new RecurrenceProcessor();
        // Three weekly occurrences from Monday 1 January end on 15 January, and getLastOccurence
        // returns that time in UTC milliseconds.
        assertEquals(millis("20240115T090000Z"),
                rp.getLastOccurence(dtstart, new RecurrenceSet("FREQ=WEEKLY;COUNT=3"), UTC));
        // A rule with neither COUNT nor UNTIL has no last occurrence, and this is reported as -1.
        assertEquals(-1, rp.getLastOccurence(dtstart, new RecurrenceSet("FREQ=WEEKLY"), UTC));
    }

    @Test
    public void keepsWallClockTimeAcrossDaylightSaving() throws Exception {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // daylight saving started on 10 March 2024
        assertEquals(Arrays.asList("202403090900", "202403100900", "202403110900"),
                expand("FREQ=DAILY;COUNT=3", null, "20240309T090000", newYork,
                        "20240301T000000Z", "20240401T000000Z"));
        Time dtstart = new Time(Time.TIMEZONE_UTC);
        dtstart.parse("20240309T090000");
        // The range 0 to Long.MAX_VALUE takes every occurrence. The raw milliseconds show that
        // 09:00 in New York is 14:00Z under UTC-5 before the switch and 13:00Z under UTC-4 after
        // it.
        long[] times = new RecurrenceProcessor().expand(dtstart,
                new RecurrenceSet("FREQ=DAILY;COUNT=2"), 0, Long.MAX_VALUE, newYork);
        assertEquals(millis("20240309T140000Z"), times[0]);
        assertEquals(millis("20240310T130000Z"), times[1]);
    }
}
