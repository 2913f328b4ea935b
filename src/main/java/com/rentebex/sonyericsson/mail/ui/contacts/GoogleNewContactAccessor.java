/*
 * Looks up a sender address in the contacts provider's e-mail lookup and, on a hit, copies the
 * contact's name and phone numbers into the ContactsSenderSearch. The first matching row gives the
 * name and contact id, and a second query on Phone rows with that id supplies the numbers. The
 * result is true whenever the e-mail lookup found a row.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

public class GoogleNewContactAccessor extends GoogleContactAccessor {
	/**
	 * Looks up the sender's e-mail address in the contacts and fills in
	 * the contact's name and phone numbers.
	 */
	@Override
	public boolean search (Context context, String senderAddress, ContactsSenderSearch sender) {
	    boolean matched = false;
		ContentResolver cr = context.getContentResolver();
		// Uri.encode turns the address into a single escaped path segment, so characters such as
		// '@' don't break the lookup URI.
		Uri uri = Uri.withAppendedPath(CommonDataKinds.Email.CONTENT_LOOKUP_URI,
			    Uri.encode(senderAddress));
		
		Cursor c = cr.query(uri, new String[]{
		PhoneLookup.DISPLAY_NAME,
		PhoneLookup.CONTACT_ID
		}, null, null, null);
		if (c != null) {
		    try {
		    // Only the first match is used; matched becomes true even if that contact turns out to
		    // have no phone rows.
		    if (c.moveToFirst()) {
		        matched = true;
		        // Indices 0 and 1 follow the projection order above: the display name, then the
		        // contact id.
		        String name = c.getString(0);
		        long contactId = c.getLong(1);
		        sender.setName(name);
		        
		        // The long id is concatenated into the selection, and each row's number goes to
		        // setNumberData in cursor order.
		        Cursor phoneCursor = cr.query(Phone.CONTENT_URI,
		                  null,
		                  Phone.CONTACT_ID + " = " + contactId, null, null);
		        
		        try {
		        	if(phoneCursor != null && phoneCursor.moveToFirst()) {
		        		do {
			                String nr = phoneCursor.getString(
			                		phoneCursor.getColumnIndex(Phone.NUMBER));
			                sender.setNumberData(nr);
		        		} while (phoneCursor.moveToNext());
		        	}
		        } finally {
		        	if (phoneCursor != null) {
		        		phoneCursor.close();
		        	}
		        }
		    }
		    } finally {
		        c.close();
		    }
		}
		
		return matched;
	}
}
