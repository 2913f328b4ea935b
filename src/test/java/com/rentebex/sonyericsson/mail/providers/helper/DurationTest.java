/*
 * Parses duration text into milliseconds. It checks the RFC 2445 form and a form that has seconds
 * or minutes without the T, and it checks that each string in a list of bad ones raises
 * DateException.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DurationTest {

    private static long millis(String text) throws DateException {
        Duration d = new Duration();
        d.parse(text);
        return d.getMillis();
    }

    @Test
    public void readsRfc2445AndStoredForms() throws DateException {
        // A week counts as seven days, so P1W2D is nine days before the 3 hours, 4 minutes and 5
        // seconds are added.
        assertEquals((((9L * 24 + 3) * 60 + 4) * 60 + 5) * 1000, millis("P1W2DT3H4M5S"));
        assertEquals(-15 * 60 * 1000L, millis("-PT15M"));
        assertEquals(5400 * 1000L, millis("P5400S"));
        assertEquals(90 * 60 * 1000L, millis("P90M"));
        Duration d = new Duration();
        d.parse("P2D");
        assertEquals(1000L + 2 * 24 * 3600 * 1000, d.addTo(1000L));
    }

    @Test
    public void rejectsMalformedText() {
        // Empty text, a P or PT with no value, text without a leading P, an unknown unit, a number
        // with no unit and a sign after the P must all be refused.
        for (String bad : new String[] { "", "P", "PT", "1H", "P1X", "PT5", "P-1D" }) {
            try {
                new Duration().parse(bad);
                fail("accepted " + bad);
            } catch (DateException expected) {
            }
        }
    }
}
