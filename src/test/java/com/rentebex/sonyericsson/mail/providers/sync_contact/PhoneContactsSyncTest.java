package com.rentebex.sonyericsson.mail.providers.sync_contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.rentebex.sonyericsson.mail.platform.EasContacts;

import hosts.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsSyncTest {
    private static final String ACCOUNT = "ann@example.com";

    @Before
    public void registerPhoneProviders() {
        Hosts.register();
    }

    private static String phoneData(ContentResolver cr, long rawContactId, String mimeType) {
        Cursor c = cr.query(Data.CONTENT_URI, new String[] {Data.DATA1},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawContactId), mimeType}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void contactReachesThePhoneAndItsEditComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();

        // a contact made in the app is copied to the phone's contacts
        ContentValues contact = new ContentValues();
        contact.put("first_name", "Bob");
        contact.put("last_name", "Stone");
        contact.put("email1", "bob@example.com");
        contact.put("mobile_phone", "555-0100");
        Uri easUri = cr.insert(EasContacts.Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", ACCOUNT).build(), contact);
        long rawContactId = Utils.lookupRawContact(cr, String.valueOf(ContentUris.parseId(easUri)));
        assertTrue(rawContactId > 0);
        assertEquals("bob@example.com", phoneData(cr, rawContactId, Email.CONTENT_ITEM_TYPE));
        assertEquals("555-0100", phoneData(cr, rawContactId, Phone.CONTENT_ITEM_TYPE));

        // the user changes the number in the phone's contacts, and the sync brings it back
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "555-0199");
        cr.update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawContactId), Phone.CONTENT_ITEM_TYPE});
        BuildInContactSyncManager.syncRawContacts(context, ACCOUNT);

        Cursor c = cr.query(easUri, new String[] {"mobile_phone", "email1"}, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("555-0199", c.getString(0));
            assertEquals("\"bob@example.com\" <bob@example.com>", c.getString(1));
        } finally {
            c.close();
        }
        c = cr.query(RawContacts.CONTENT_URI, new String[] {RawContacts.DIRTY},
                RawContacts._ID + "=" + rawContactId, null, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        } finally {
            c.close();
        }
    }
}
