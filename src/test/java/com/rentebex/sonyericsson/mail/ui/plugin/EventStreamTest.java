/*
 * Checks that a mail inserted into the inbox folder is posted to a registered event-stream host.
 * The host providers are registered first. The receiver's REGISTER_PLUGINS handling then starts
 * EventStreamService, which is run by hand so that the plug-in and source rows exist. A contact
 * with the sender's address and a photo is added, and PlatformMailOperation inserts the mail. The
 * event row must then carry the source id, the mail id as key, the subject, the preview, the
 * received time and a photo URI.
 */
package com.rentebex.sonyericsson.mail.ui.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.rentebex.sonyericsson.mail.providers.sync_mail.PlatformMailOperation;

import hosts.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used for every query and insert against the host and contacts providers.
     */
    private final ContentResolver cr = context.getContentResolver();

    @Before
    public void registerHost() {
        // Runs before each test so that the host's providers answer the queries below.
        Hosts.register();
    }

    /**
     * Returns the cursor on its first row and fails the test if the query found nothing; the
     * caller closes it.
     */
    private Cursor hostRows(android.net.Uri uri, String... columns) {
        Cursor c = cr.query(uri, columns, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void newMailIsPostedToTheHost() {
        // the host asks its plug-ins to register
        new EventStreamReceiver().onReceive(context, new Intent("com.sonyericsson.eventstream.REGISTER_PLUGINS"));
        // onReceive is called directly, so the service it asks for is only recorded; it is taken
        // here and its intent is handled in line.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(EventStreamService.class, start).create().handleIntent();
        Cursor plugin = hostRows(PluginConstants.EventStream.EVENTSTREAM_PLUGIN_PROVIDER_URI, "plugin_key", "config_state");
        assertEquals("com.rentebex.sonyericsson.mail.timescaple.plugin", plugin.getString(0));
        assertEquals(1, plugin.getInt(1));
        plugin.close();
        Cursor source = hostRows(PluginConstants.EventStream.EVENTSTREAM_SOURCE_PROVIDER_URI, "_id", "enabled");
        // Kept so the event can be checked to be filed under this source.
        long sourceId = source.getLong(0);
        assertEquals(1, source.getInt(1));
        source.close();

        // the sender has a photo in the phone's contacts
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues email = new ContentValues();
        email.put(Data.RAW_CONTACT_ID, raw);
        email.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        email.put(Email.ADDRESS, "bob@example.com");
        cr.insert(Data.CONTENT_URI, email);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, raw);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, new byte[] {1, 2, 3});
        cr.insert(Data.CONTENT_URI, photo);

        // a new mail lands in the inbox (folder type 2)
        ContentValues mail = new ContentValues();
        mail.put("subject", "Lunch");
        mail.put("preview_body", "Meet at noon");
        mail.put("from_message", "Bob <bob@example.com>");
        mail.put("date_received", 1700000000000L);
        // 42 is the mail's id, and the event's key must be this number as text, "42".
        new PlatformMailOperation(context, mail, 2).syncInsertOperation(42);

        Cursor event = hostRows(PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI,
                "source_id", "event_key", "title", "message", "published_time", "image_uri");
        assertEquals(sourceId, event.getLong(0));
        assertEquals("42", event.getString(1));
        assertEquals("Lunch", event.getString(2));
        assertEquals("Meet at noon", event.getString(3));
        assertEquals(1700000000000L, event.getLong(4));
        // Only the suffix is checked, with the full URI as the failure message.
        assertTrue(event.getString(5), event.getString(5).endsWith("/photo"));
        event.close();
    }
}
