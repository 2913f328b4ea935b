/*
 * Checks UiUtils helpers without any UI: the mail-search and category selections are run as WHERE
 * clauses against small in-memory SQLite tables, and the time-zone and wrapping helpers are
 * checked on fixed inputs with known outputs.
 */
package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
    /**
     * The JVM-wide default zone, saved so restoreZone can undo what
     * utcTextsAreShiftedByTheLocalOffset sets.
     */
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mDefault);
    }

    private static int count(SQLiteDatabase db, String selection) {
        // The selection is pasted into the SQL as is, so it must carry its own quoted literals;
        // count(*) always yields exactly one row, which moveToFirst lands on.
        Cursor c = db.rawQuery("SELECT count(*) FROM messages WHERE " + selection, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void mailSearchTakesTheKeywordLiterally() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE messages (subject TEXT, display_from TEXT, from_message TEXT,"
                + " display_to TEXT)");
        db.execSQL("INSERT INTO messages VALUES ('50% off', 'Shop', 's@x', 'me'),"
                + " ('500 items', 'Store', 't@x', 'me'), ('hi', 'Pat O''Brien', 'p@x', 'me')");
        // If % were a wildcard, '500 items' would match as well; only '50% off' may. The
        // apostrophe in o'brien must be escaped, and the lowercase keyword still finds 'Pat
        // O''Brien'. 'me' matches all three rows through display_to.
        assertEquals(1, count(db, UiUtils.getMailsFilterSelection("50%")));
        assertEquals(1, count(db, UiUtils.getMailsFilterSelection("o'brien")));
        assertEquals(3, count(db, UiUtils.getMailsFilterSelection("me")));
    }

    @Test
    public void categoryFilterMatchesWholeIds() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE messages (categories_index TEXT)");
        db.execSQL("INSERT INTO messages VALUES ('<12>'), ('<1><3>'), (NULL)");
        // the filter dialog gives "1,3", the items store "<1><3>"
        assertEquals(1, count(db, UiUtils.getCategoryFilterSelection("1")));
        assertEquals(2, count(db, UiUtils.getCategoryFilterSelection("3,12")));
        assertEquals(1, count(db, UiUtils.getCategoryFilterSelection("<3>")));
        // A null filter gives a null selection rather than one matching nothing.
        assertNull(UiUtils.getCategoryFilterSelection(null));
    }

    @Test
    public void utcTextsAreShiftedByTheLocalOffset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SimpleDateFormat taskFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is a literal, so the text parses as 10:00 New York time, which is
        // 14:00 UTC; the helper shifts it by the four-hour offset so the instant becomes 10:00
        // UTC.
        Date due = UiUtils.convertLocalTimeZone(taskFormat.parse("2011-07-01T10:00:00.000Z"));
        // 10:00 UTC is 06:00 in New York (EDT)
        assertEquals(Date.UTC(111, 6, 1, 10, 0, 0), due.getTime());
        // convertGMTZeroTimeZone undoes the shift, so formatting in the New York default zone
        // gives back the original text.
        assertEquals("2011-07-01T10:00:00.000Z", taskFormat.format(UiUtils.convertGMTZeroTimeZone(due)));
    }

    @Test
    public void quotedTextIsWrappedAtSpaces() {
        // At width 8, "aaa bbb" (7 characters) fits and the line breaks at the next space. The
        // blank line is kept, and the URL, longer than the width and without a space, stays whole
        // on its own line.
        assertEquals("aaa bbb\nccc\n\nhttp://long.example/path\nx",
                UiUtils.wrap("aaa bbb ccc\n\nhttp://long.example/path x", 8));
    }
}
