/*
 * Unit tests for Utils helpers that need no server: RFC 2047 encoded-word decoding of header text
 * and addresses, reducing HTML to preview text, building SQL value lists, and the email age and
 * truncation checks against a policy limit. Most checks compare a whole output string, so one
 * stray blank or quote fails them.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void decodesEncodedWordsInBothEncodings() {
        assertEquals("café au lait", Utils.RFC2047.decodeText("=?ISO-8859-1?Q?caf=E9_au_lait?="));
        // The Q word turns underscores into spaces; the blank between two adjacent encoded words
        // is dropped, while the one after plain "Re:" stays.
        assertEquals("Re: Hello World",
                Utils.RFC2047.decodeText("Re: =?UTF-8?B?SGVsbG8=?= =?utf-8?q?_World?="));
        // folded header, whitespace between the words is dropped
        assertEquals("ab", Utils.RFC2047.decodeText("=?UTF-8?Q?a?=\r\n =?UTF-8?Q?b?="));
        // "한" (ED 95 9C) split over two words comes out whole
        assertEquals("한", Utils.RFC2047.decodeText("=?UTF-8?B?7ZU=?= =?UTF-8?B?nA==?="));
        // words stay apart from plain text
        assertEquals("Fwd: a b", Utils.RFC2047.decodeText("Fwd: =?UTF-8?Q?a?= b"));
    }

    @Test
    public void leavesMalformedAndUnknownWordsAlone() {
        // A word without its closing ?= is returned exactly as written.
        assertEquals("=?UTF-8?B?SGk", Utils.RFC2047.decodeText("=?UTF-8?B?SGk"));
        // An unknown charset leaves the word undecoded instead of failing.
        assertEquals("=?x-no-such?Q?abc?=", Utils.RFC2047.decodeText("=?x-no-such?Q?abc?="));
        // Stray =? and ?= markers in plain text do not form a word.
        assertEquals("a =? b ?= c", Utils.RFC2047.decodeText("a =? b ?= c"));
        // Null in gives null out.
        assertNull(Utils.RFC2047.decodeText(null));
    }

    @Test
    public void decodedDisplayNamesStayOneAddress() {
        // A decoded display name holding a comma is quoted again so the list still splits into two
        // addresses, while a name with no special characters stays unquoted.
        assertEquals("\"Doe, John\" <j@x.com>, Jürgen <k@x.de>", Utils.RFC2047.decodeAddress(
                "=?UTF-8?Q?Doe=2C_John?= <j@x.com>, =?UTF-8?Q?J=C3=BCrgen?= <k@x.de>"));
        // Quotes inside a decoded name are escaped with backslashes within the new quoted string.
        assertEquals("\"Say \\\"hi\\\"\" <h@x.com>",
                Utils.RFC2047.decodeAddress("\"=?UTF-8?Q?Say_=22hi=22?=\" <h@x.com>"));
    }

    @Test
    public void cleansHtmlForThePreview() {
        // Title, style, script and comments are dropped along with their content, the inline b tag
        // joins Hel and lo with no blank, the paragraph and div end up one space apart, runs of
        // blanks and &nbsp; fold to one space, and named and numeric entities become characters.
        assertEquals("Hello world & more 1 < 2 ©", Utils.HTMLCleaner.clean(
                "<html><head><title>T</title><style>p{color:red}</style></head><body>"
                + "<!-- note --><p>Hel<b>lo</b></p><div>world&nbsp;&amp;   more</div>"
                + "<script>alert(1)</script>1 &lt; 2 &#169;</body></html>"));
        // a body cut inside markup leaves none of it
        assertEquals("Top", Utils.HTMLCleaner.clean("<p>Top</p><style>td{font:"));
        assertEquals("Top", Utils.HTMLCleaner.clean("<p>Top</p><a href=\"http://x"));
        // Null gives an empty string here, unlike decodeText, which returns null.
        assertEquals("", Utils.HTMLCleaner.clean(null));
    }

    @Test
    public void csvOfStringsIsQuotedForSql() {
        // An in-memory database runs the built IN list, so SQLite itself checks the quoting.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE folders (folder_id TEXT)");
        // The stored value o'1 needs its quote doubled in SQL; a count of 2 shows appendAsCsv
        // doubled it and matched o'1 and 2 but not 3.
        db.execSQL("INSERT INTO folders VALUES ('o''1'), ('2'), ('3')");
        StringBuilder sb = new StringBuilder("SELECT count(*) FROM folders WHERE folder_id IN (");
        Utils.appendAsCsv(sb, new String[] { "o'1", "2" });
        Cursor c = db.rawQuery(sb.append(")").toString(), null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        StringBuilder ids = new StringBuilder();
        // For long values the list is bare numbers joined by commas, with no quotes or blanks.
        Utils.appendAsCsv(ids, new long[] { 3, 5 });
        assertEquals("3,5", ids.toString());
    }

    @Test
    public void ageAndTruncationFollowThePolicy() {
        // no maximum: every filter, including "all"
        assertTrue(Utils.isAbleEmailAge(0, 0));
        assertTrue(Utils.isAbleEmailAge(5, 0));
        // a maximum of one week (3) allows 1..3 but not "all" (0)
        assertTrue(Utils.isAbleEmailAge(3, 3));
        // 4 is above a limit of 3, and 0 is refused under this nonzero limit.
        assertFalse(Utils.isAbleEmailAge(4, 3));
        assertFalse(Utils.isAbleEmailAge(0, 3));

        // -1: no limit, even "no truncation" (9)
        assertTrue(Utils.isAbleTruncateSize(9, -1));
        // 10 KB allows up to code 5 (10240 bytes)
        assertTrue(Utils.isAbleTruncateSize(5, 10));
        // Code 6 is over 10 KB, and 9 is refused under the 10 KB limit.
        assertFalse(Utils.isAbleTruncateSize(6, 10));
        assertFalse(Utils.isAbleTruncateSize(9, 10));
        // 0: headers only
        assertTrue(Utils.isAbleTruncateSize(0, 0));
        // Code 1 already exceeds a limit of 0.
        assertFalse(Utils.isAbleTruncateSize(1, 0));
    }
}
