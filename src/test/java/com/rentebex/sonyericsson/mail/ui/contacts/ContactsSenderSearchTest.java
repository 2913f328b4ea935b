/*
 * Checks that ContactsSenderSearch finds a mail sender among the phone's ContactsContract contacts
 * by email address and returns that contact's display name and phone numbers. It also checks that
 * the sender's screen hides its Add button for a known address. setUp registers the providers
 * before the test inserts a raw contact, and addData then adds one Data row per field.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.rentebex.sonyericsson.mail.R;

import hosts.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsSenderSearchTest {

    @Before
    public void registerPhoneProviders() {
        // Runs before every test, ahead of any insert into RawContacts or Data below.
        Hosts.register();
    }

    /**
     * Inserts one Data row holding a single key and value of the given MIME type for the raw
     * contact; the test calls it once each for name, email and phone, which gives three rows.
     */
    private static void addData(ContentResolver cr, long rawContactId, String mimeType, String key, String value) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimeType);
        v.put(key, value);
        cr.insert(Data.CONTENT_URI, v);
    }

    @Test
    public void senderIsFoundInThePhoneContacts() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        // a contact kept in the phone's own contacts
        ContentValues account = new ContentValues();
        account.put(RawContacts.ACCOUNT_TYPE, "com.example.phone");
        account.put(RawContacts.ACCOUNT_NAME, "phone");
        Uri raw = cr.insert(RawContacts.CONTENT_URI, account);
        // The raw contact's id, parsed from the returned URI, ties the three data rows to this one
        // contact.
        long id = ContentUris.parseId(raw);
        addData(cr, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Bob Stone");
        addData(cr, id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "bob@example.com");
        addData(cr, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100");

        // Only the email address is given; the name and number found must come from the same raw
        // contact.
        ContactsSenderSearch found = new ContactsSenderSearch(context, "bob@example.com");
        assertTrue(found.isFound());
        assertEquals("Bob Stone", found.getNameData());
        assertEquals(1, found.getNumberData().size());
        // PhoneNumberUtils.compare is used rather than equals, so the number still matches if it
        // comes back in another format.
        assertTrue(PhoneNumberUtils.compare("555-0100", found.getNumberData().get(0)));

        // An address with no matching contact must not be found.
        assertFalse(new ContactsSenderSearch(context, "nobody@example.com").isFound());

        // the sender's screen offers no Add for one already in contacts
        ContactsSenderSearchActivity screen = Robolectric.buildActivity(ContactsSenderSearchActivity.class,
                new Intent(context, ContactsSenderSearchActivity.class).putExtra(
                        ContactsSenderSearchActivity.SENDER_SEARCH_EMAIL, "bob@example.com")).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.SenderSearch_Add).getVisibility());
    }
}
