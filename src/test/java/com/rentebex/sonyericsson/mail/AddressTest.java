/*
 * Checks how Address.parse splits a recipient string. It covers quoted names that contain commas,
 * encoded names and a second parse of the toString() output. It also checks that null, empty and
 * malformed entries give no address, while the valid entries around them are kept in order.
 */
package com.rentebex.sonyericsson.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void quotedNamesKeepTheirCommasAndEncodedNamesAreDecoded() {
        // The comma inside the quotes must not split the entry. The two encoded words next to each
        // other must come out as one personal name.
        Address[] list = Address.parse("\"Doe, John\" <john@x.com>, b@y.org,"
                + " =?UTF-8?B?w4lyaWMg?= =?UTF-8?B?RHVwb250?= <e@x.fr>");

        assertEquals(3, list.length);
        assertEquals("Doe, John", list[0].getPersonal());
        assertEquals("john@x.com", list[0].getAddress());
        assertNull(list[1].getPersonal());
        assertEquals("b@y.org", list[1].getAddress());
        assertEquals("Éric Dupont", list[2].getPersonal());
        // The composer appends toString() to the recipient field, which is parsed again.
        Address[] again = Address.parse(list[0] + "," + list[1]);
        assertEquals(2, again.length);
        assertEquals("Doe, John", again[0].getPersonal());
        assertEquals("b@y.org", again[1].getAddress());
    }

    @Test
    public void emptyAndMalformedEntriesGiveNoAddress() {
        assertEquals(0, Address.parse(null).length);
        assertEquals(0, Address.parse("").length);
        assertEquals(0, Address.parse("Bob").length);
        // Each entry fails in a different way: no domain, no local part, empty brackets, and a
        // space before the "@".
        assertEquals(0, Address.parse("a@, @x.com, <>, a b@c.com").length);

        // The malformed middle entry is dropped rather than failing the whole parse. The bare
        // address and the bracketed one keep their order.
        Address[] list = Address.parse("a@b.com, not an address, <c@d.org>");
        assertEquals(2, list.length);
        assertEquals("a@b.com", list[0].getAddress());
        assertEquals("c@d.org", list[1].getAddress());
    }
}
