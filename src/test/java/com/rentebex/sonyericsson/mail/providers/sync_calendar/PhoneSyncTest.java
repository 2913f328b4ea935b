/*
 * Runs a whole account against an in-process EAS test server. setUp starts the server with the
 * account and syncs everything, so each test begins with the server's contacts and events already
 * on the phone. Each test changes data on one side, lets the sync adapter or the running engine
 * pick up the change, and syncs again. It then reads the other side: the phone's ContactsContract
 * and CalendarContract tables, the app's own EasContacts and EasCalendar tables, or the server's
 * item store. tearDown stops the server after each test.
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;

import easserver.EasServer;
import easserver.Store;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account's contacts and events are copied to the phone's contacts and calendar as they sync,
 * and what the user changes there goes back to the server through the sync adapters and the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    /**
     * The system account whose upload sync is requested below; its name is the test account
     * address.
     */
    private final Account account = new Account(TestAccounts.ADDRESS, "com.rentebex.sonyericsson.mail");
    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
        TestAccounts.syncAll();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    /**
     * Returns the requested column of the first matching row as a string, or null when no row
     * matches. The cursor is closed in finally even when reading fails.
     */
    private String value(Uri uri, String column, String selection, String... args) {
        Cursor c = cr.query(uri, new String[] {column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void contactReachesThePhoneAndItsNewNumberTheServer() {
        // The mobile type is written into the SQL text, while the MIME type is bound through the
        // one argument that both callers pass.
        String mobile = ContactsContract.Data.MIMETYPE + "=? AND " + Phone.TYPE + "=" + Phone.TYPE_MOBILE;
        assertEquals("+1 555 0198", value(ContactsContract.Data.CONTENT_URI, Phone.NUMBER, mobile,
                Phone.CONTENT_ITEM_TYPE));
        // The raw contact must belong to the test account, which ties the phone's copy to this
        // sync.
        assertEquals(TestAccounts.ADDRESS, value(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_NAME, null));

        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+1 555 0111");
        cr.update(ContactsContract.Data.CONTENT_URI, number, mobile, new String[] {Phone.CONTENT_ITEM_TYPE});
        // as the system does when the phone's contacts change: the sync adapter uploads
        Bundle upload = new Bundle();
        upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, upload);
        // After the queued upload runs, the new number must be in the app's own contact table; the
        // sync after that carries it to the server.
        TestAccounts.run();
        assertEquals("+1 555 0111", value(EasContacts.Contacts.CONTENT_URI, "mobile_phone", null));
        TestAccounts.sync(3);

        // The first item of the server folder read here is the contact, and its
        // MobileTelephoneNumber must now hold the edited number.
        Store.Item jordan = server.store.folder(9).items.values().iterator().next();
        assertEquals("+1 555 0111", TestAccounts.field(jordan, "MobileTelephoneNumber"));
    }

    @Test
    public void eventReachesThePhoneCalendarAndANewOneTheServer() {
        assertEquals("Design review", value(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE, null));
        String calendarId = value(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME + "=?", TestAccounts.ADDRESS);

        ContentValues dentist = new ContentValues();
        dentist.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        dentist.put(CalendarContract.Events.TITLE, "Dentist");
        // The event starts one hour from now and ends two hours from now, a one-hour event in the
        // future.
        dentist.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 3600000L);
        dentist.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 7200000L);
        dentist.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        cr.insert(CalendarContract.Events.CONTENT_URI, dentist);
        // the running engine watches the phone's calendar and takes the change a moment later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestAccounts.runUntil(() -> "1".equals(value(EasCalendar.Events.CONTENT_URI, "sync_dirty",
                "title='Dentist'")));
        TestAccounts.sync(4);

        StringBuilder subjects = new StringBuilder();
        for (Store.Item event : server.store.folder(8).items.values()) {
            subjects.append(TestAccounts.field(event, "Subject")).append(';');
        }
        // Both subjects, each followed by ';', must appear in this order: the event already on the
        // server first, then the one made on the phone.
        assertEquals("Design review;Dentist;", subjects.toString());
    }

    @Test
    public void meetingWithoutAStatusFromAnotherOrganizerReachesThePhoneCalendar() {
        // The existing event lends its time zone, stamp, start and end, so the new meeting is
        // complete without building those values.
        Store.Item review = server.store.folder(8).items.values().iterator().next();
        Store.Item budget = TestAccounts.newItem("Calendar:", "Subject", "Budget", "UID", "budget-1@example.test",
                "TimeZone", TestAccounts.field(review, "TimeZone"), "DTStamp", TestAccounts.field(review, "DTStamp"),
                "StartTime", TestAccounts.field(review, "StartTime"), "EndTime", TestAccounts.field(review, "EndTime"),
                "Organizer_Email", "blake@example.test");
        // The attendee element carries only the account's address and no attendance status, and
        // the organizer is another address; this combination is the case under test.
        Element attendees = budget.data.createElement("Calendar:", "Attendees");
        Element attendee = attendees.createElement("Calendar:", "Attendee");
        Element email = attendee.createElement("Calendar:", "Attendee_Email");
        email.addChild(Node.TEXT, TestAccounts.ADDRESS);
        attendee.addChild(Node.ELEMENT, email);
        attendees.addChild(Node.ELEMENT, attendee);
        budget.data.addChild(Node.ELEMENT, attendees);
        // Once the item is in the server's store, the next sync must bring it to the phone
        // calendar, where it is looked up by title.
        server.store.addItem(server.store.folder(8), budget);
        TestAccounts.sync(4);

        assertEquals("Budget", value(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE,
                CalendarContract.Events.TITLE + "=?", "Budget"));
    }
}
