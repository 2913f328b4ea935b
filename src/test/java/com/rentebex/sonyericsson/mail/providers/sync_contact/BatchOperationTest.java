/*
 * Checks how contacts move in batches between the app's contact data and the phone's
 * ContactsContract tables. The first test syncs thirty contacts in one call and confirms that each
 * raw contact, found by its item id, ends up with exactly its own work number. The second test
 * creates a contact on the phone with three home numbers and checks which two of them reach the
 * app's contact columns.
 */
package com.rentebex.sonyericsson.mail.providers.sync_contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.rentebex.sonyericsson.mail.platform.EasContacts;

import hosts.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchOperationTest {

    @Test
    public void contactsSpanningSeveralBatchesKeepTheirOwnData() {
        Hosts.register();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        // each contact is several operations, so the batch is applied part way through the list
        ContentValues[] contacts = new ContentValues[30];
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = new ContentValues();
            contacts[i].put(BuildInContactSyncManager.ITEM_ID, "item" + i);
            contacts[i].put("first_name", "First" + i);
            // The numbers run from 555-010 to 555-0129, each tied to its index, so a row joined to
            // the wrong contact shows up as a mismatch.
            contacts[i].put("work_phone", "555-01" + i);
            contacts[i].put("email1", "p" + i + "@example.com");
        }
        // Each row is written as a raw contact under the given account name, keyed by its ITEM_ID.
        BuildInContactSyncManager.syncContactsFromContentValues(context, "ann@example.com", contacts);

        for (int i = 0; i < contacts.length; i++) {
            // A result of zero or less means no raw contact was written for that item id.
            long rawContactId = Utils.lookupRawContact(cr, "item" + i);
            assertTrue("contact " + i, rawContactId > 0);
            Cursor c = cr.query(Data.CONTENT_URI, new String[] {Phone.NUMBER},
                    Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                    new String[] {String.valueOf(rawContactId), Phone.CONTENT_ITEM_TYPE}, null);
            try {
                assertTrue(c.moveToFirst());
                assertEquals("555-01" + i, c.getString(0));
                // There must be exactly one phone row per contact. A row attached to the wrong raw
                // contact would leave one contact with two numbers, failing this check, and
                // another with none, failing moveToFirst.
                assertEquals(1, c.getCount());
            } finally {
                c.close();
            }
        }
    }

    @Test
    public void aThirdHomeNumberDoesNotReplaceTheSecond() {
        Hosts.register();
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        // a contact the user made on the phone, not yet sent
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, "ann@example.com");
        raw.put(RawContacts.ACCOUNT_TYPE, "com.rentebex.sonyericsson.mail");
        // parseId takes the new raw contact's id from the URI that the insert returns, and the
        // phone rows are attached to that id.
        long rawContactId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        for (String number : new String[] {"555-0101", "555-0102", "555-0103"}) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, rawContactId);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_HOME);
            cr.insert(Data.CONTENT_URI, phone);
        }
        // Copies the account's contacts from the phone's raw-contact tables into the app's contact
        // table.
        BuildInContactSyncManager.syncRawContacts(context, "ann@example.com");

        Cursor c = cr.query(EasContacts.Contacts.CONTENT_URI,
                new String[] {"home_phone", "home2_phone"}, null, null, null);
        try {
            // The first two home numbers, in insertion order, fill home_phone and home2_phone. The
            // third has no column and must not overwrite the second.
            assertTrue(c.moveToFirst());
            assertEquals("555-0101", c.getString(0));
            assertEquals("555-0102", c.getString(1));
        } finally {
            c.close();
        }
    }
}
