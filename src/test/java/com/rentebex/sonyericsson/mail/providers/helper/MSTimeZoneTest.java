/*
 * Decodes the Base64 time-zone blob into a Java TimeZone, offsets in minutes, zone names, and
 * iCalendar RRULE and DTSTART strings. One test builds the blob by hand for western Europe and
 * compares the result with Europe/Berlin. The other test encodes platform zones with
 * TimeZoneHelper and decodes them again. Zones are compared by their offset at every hour of a
 * year, so a decoded zone need not carry the platform ID.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSTimeZoneTest {

    /** Fails at the first hour of the current year where the two zones' offsets differ. */
    private static void assertSameOffsets(TimeZone expected, TimeZone actual) {
        // Starts at midnight UTC on 1 January of the current year and steps one hour at a time
        // across 366 days, so both daylight transitions fall inside the loop, in leap years too.
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1);
        long start = c.getTimeInMillis();
        for (long t = start; t < start + 366L * 24 * 3600 * 1000; t += 3600 * 1000) {
            assertEquals(expected.getID() + " at " + t, expected.getOffset(t), actual.getOffset(t));
        }
    }

    @Test
    public void decodesBlobAsServerSendsIt() {
        // W. Europe Standard Time: UTC+1, daylight from the last Sunday of March 02:00 to the
        // last Sunday of October 03:00
        ByteBuffer b = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN);
        // A bias of -60 minutes comes back from getStandardOffset as +60, with the sign flipped.
        b.putInt(0, -60);
        byte[] name = "W. Europe Standard Time".getBytes(TimeZoneHelper.UTF_16LE);
        for (int i = 0; i < name.length; i++) {
            b.put(4 + i, name[i]);
        }
        // Counted from each date's start (68 for standard, 152 for daylight), +2 holds the month,
        // +6 the week of the month with 5 meaning the last, and +8 the hour. The day of week is
        // left zero, and it comes back as SU in the rules asserted below.
        b.putShort(68 + 2, (short) 10).putShort(68 + 6, (short) 5).putShort(68 + 8, (short) 3);
        b.putShort(152 + 2, (short) 3).putShort(152 + 6, (short) 5).putShort(152 + 8, (short) 2);
        b.putInt(168, -60);
        MSTimeZone tz = new MSTimeZone(Base64.encodeToString(b.array(), Base64.DEFAULT));

        assertSameOffsets(TimeZone.getTimeZone("Europe/Berlin"), tz.getTimeZone());
        assertEquals(60, tz.getStandardOffset());
        assertEquals(60, tz.getDaylightOffset());
        assertEquals("W. Europe Standard Time", tz.getStandardTime());
        // The daylight name was left blank in the blob, so no daylight name is reported.
        assertNull(tz.getDaylightTime());
        assertEquals("RRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU", tz.getStandardRRule());
        assertEquals("RRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU", tz.getDaylightRRule());
        // Each DTSTART is the first 1970 date that matches its rule: 25 October and 29 March were
        // the last Sundays of those months in 1970.
        assertEquals("19701025T030000", tz.getStandardDTSTART());
        assertEquals("19700329T020000", tz.getDaylightDTSTART());
    }

    @Test
    public void roundTripsZonesWithAndWithoutDaylightSaving() {
        TimeZoneHelper helper = new TimeZoneHelper();
        // New York and Sydney have daylight rules in opposite hemispheres. Tokyo has none, so its
        // getDSTSavings is zero and the decoded daylight offset must be zero too.
        for (String id : new String[] { "America/New_York", "Australia/Sydney", "Asia/Tokyo" }) {
            TimeZone zone = TimeZone.getTimeZone(id);
            MSTimeZone tz = new MSTimeZone(helper.getTimeZoneToUTCToString(zone));
            assertSameOffsets(zone, tz.getTimeZone());
            assertEquals(zone.getRawOffset() / 60000, tz.getStandardOffset());
            assertEquals(zone.getDSTSavings() / 60000, tz.getDaylightOffset());
        }
        MSTimeZone newYork = new MSTimeZone(
                helper.getTimeZoneToUTCToString(TimeZone.getTimeZone("America/New_York")));
        assertEquals("RRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=2SU", newYork.getDaylightRRule());
        assertEquals("RRULE:FREQ=YEARLY;BYMONTH=11;BYDAY=1SU", newYork.getStandardRRule());
        // A UTC blob has no transitions, so no standard rule is produced.
        assertNull(new MSTimeZone(TimeZoneHelper.getUTCTimeZone()).getStandardRRule());
    }
}
