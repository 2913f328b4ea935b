package com.rentebex.sonyericsson.mail.providers.sync_contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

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
            contacts[i].put("work_phone", "555-01" + i);
            contacts[i].put("email1", "p" + i + "@example.com");
        }
        BuildInContactSyncManager.syncContactsFromContentValues(context, "ann@example.com", contacts);

        for (int i = 0; i < contacts.length; i++) {
            long rawContactId = Utils.lookupRawContact(cr, "item" + i);
            assertTrue("contact " + i, rawContactId > 0);
            Cursor c = cr.query(Data.CONTENT_URI, new String[] {Phone.NUMBER},
                    Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                    new String[] {String.valueOf(rawContactId), Phone.CONTENT_ITEM_TYPE}, null);
            try {
                assertTrue(c.moveToFirst());
                assertEquals("555-01" + i, c.getString(0));
                assertEquals(1, c.getCount());
            } finally {
                c.close();
            }
        }
    }
}
