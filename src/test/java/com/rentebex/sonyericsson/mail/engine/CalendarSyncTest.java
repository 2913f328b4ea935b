/*
 * Robolectric tests of two-way calendar sync against a fake ActiveSync server. setUp creates the
 * account through the engine, syncs every folder, and keeps folder 8 together with its first item,
 * the seeded "Design review" event. Server-side changes are made on the store and pulled into
 * eas_calendars with sync(4). Device-side changes are written through the content resolver and
 * pushed with the same sync(4), then read back from the store. All event times come from nextWeek,
 * in UTC.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;

import easserver.EasServer;
import easserver.Store;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events both ways: the server's adds, changes and deletes reach eas_calendars, and the device's reach the server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    private EasServer server;
    private Store.Folder folder;
    private Store.Item review;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
        folder = server.store.folder(8);
        review = folder.items.values().iterator().next();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void serverChangesReachTheDevice() {
        // Both server changes come before a single sync: a new location on the review and a new
        // event. The new event copies the review's TimeZone and DTStamp, so only its subject, UID,
        // times and busy status are its own.
        TestAccounts.setField(server, review, "Calendar:", "Location", "Room C1");
        Time start = nextWeek(9);
        server.store.addItem(folder, TestAccounts.newItem("Calendar:", "Subject", "Offsite", "UID", "offsite-1@example.test",
                "TimeZone", TestAccounts.field(review, "TimeZone"), "DTStamp", TestAccounts.field(review, "DTStamp"),
                "StartTime", start.format2445(), "EndTime", nextWeek(17).format2445(), "BusyStatus", "3"));
        TestAccounts.sync(4);

        // dtstart holds the same RFC 2445 text that was sent as StartTime, in the form
        // yyyyMMddTHHmmssZ.
        assertEquals(List.of("Room C1"), TestAccounts.strings("eas_calendars/eas_calendars", "title='Design review'", "eventLocation"));
        assertEquals(List.of(start.format2445()), TestAccounts.strings("eas_calendars/eas_calendars", "title='Offsite'", "dtstart"));

        // Once the review is removed on the server and synced, only Offsite is left on the device.
        server.store.removeItem(review.serverId);
        TestAccounts.sync(4);

        assertEquals(List.of("Offsite"), TestAccounts.strings("eas_calendars/eas_calendars", null, "title"));
    }

    @Test
    public void aServerEventKeepsItsRecurrence() {
        // every year on the second Sunday of March
        Store.Item fair = TestAccounts.newItem("Calendar:", "Subject", "Spring fair", "UID", "fair-1@example.test",
                "TimeZone", TestAccounts.field(review, "TimeZone"), "DTStamp", TestAccounts.field(review, "DTStamp"),
                "StartTime", nextWeek(9).format2445(), "EndTime", nextWeek(17).format2445());
        // The Recurrence element shares the Calendar namespace. Its children are built from
        // name/value pairs read two at a time: i=0 gives Recurrence_Type=6, i=2 gives
        // Recurrence_Interval=1, and so on up to i=8.
        Element recurrence = fair.data.createElement("Calendar:", "Recurrence");
        String[] fields = {"Recurrence_Type", "6", "Recurrence_Interval", "1", "Recurrence_WeekOfMonth", "2",
                "Recurrence_DayOfWeek", "1", "Recurrence_MonthOfYear", "3"};
        for (int i = 0; i < fields.length; i += 2) {
            Element field = recurrence.createElement("Calendar:", fields[i]);
            field.addChild(Node.TEXT, fields[i + 1]);
            recurrence.addChild(Node.ELEMENT, field);
        }
        fair.data.addChild(Node.ELEMENT, recurrence);
        server.store.addItem(folder, fair);
        TestAccounts.sync(4);

        // recurrence_type must keep the server's value as sent.
        assertEquals(List.of("6"), TestAccounts.strings("eas_calendars/eas_calendars", "title='Spring fair'", "recurrence_type"));
    }

    @Test
    public void deviceChangesReachTheServer() {
        // as EditEvent saves a new event
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues dentist = new ContentValues();
        // makeMustFieldForInsert fills in the fields an insert needs before the test puts its own
        // values on top.
        EasCalendar.Events.makeMustFieldForInsert(dentist, cr, 1, null);
        Time start = nextWeek(8);
        Time end = nextWeek(9);
        dentist.put("title", "Dentist");
        dentist.put("eventLocation", "Main Street");
        // The time zone is UTC, as written by TimeZoneHelper, to match the UTC times from
        // nextWeek.
        dentist.put("timezone", new TimeZoneHelper().getTimeZoneToUTCToString(TimeZone.getTimeZone("UTC")));
        dentist.put("allday", 0);
        // Start and end are given both as milliseconds and as RFC 2445 text.
        dentist.put("start_time_millis", start.toMillis(false));
        dentist.put("end_time_millis", end.toMillis(false));
        dentist.put("dtstart", start.format2445());
        dentist.put("dtend", end.format2445());
        dentist.put("busy_status", 2);
        dentist.put("organizer_email", TestAccounts.ADDRESS);
        cr.insert(EasCalendar.Events.CONTENT_URI, dentist);
        ContentValues title = new ContentValues();
        title.put("title", "Design review (moved)");
        // Row 1 is taken to be the synced review; the Subject assertion below depends on that.
        cr.update(ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, 1), title, null, null);
        TestAccounts.sync(4);

        assertEquals("Design review (moved)", TestAccounts.field(review, "Subject"));
        // The Dentist row's item_id is the server id the sync assigned, and it is used to find the
        // new item in the store.
        Store.Item added = server.store.item(TestAccounts.strings("eas_calendars/eas_calendars", "title='Dentist'", "item_id").get(0));
        assertEquals("Main Street", TestAccounts.field(added, "Location"));
        assertEquals(start.format2445(), TestAccounts.field(added, "StartTime"));

        // After row 1 is deleted and synced, the review is gone from the store and the folder
        // holds one item, the Dentist event.
        cr.delete(ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, 1), null, null);
        TestAccounts.sync(4);

        assertNull(server.store.item(review.serverId));
        assertEquals(1, folder.items.size());
    }

    /** The hour, UTC, of the day a week from now: within the window of events the device syncs. */
    private static Time nextWeek(int hour) {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(System.currentTimeMillis() + 7 * 86400000L);
        time.set(0, 0, hour, time.monthDay, time.month, time.year);
        return time;
    }
}
