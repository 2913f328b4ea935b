/*
 * Resolves a sender address against the legacy Contacts provider. It finds ContactMethods rows
 * whose DATA equals the address, takes the first row's display name and person id, then reads that
 * person's Phones rows and passes every number to the ContactsSenderSearch. Both selections come
 * from getBasicContactsFilterSelection. The result is true once any contact-method row matched,
 * even when the person has no phones, and each cursor is closed in a finally block.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Phones;

public class GoogleOldContactAccessor extends GoogleContactAccessor {
	/**
	 * Column order here is irrelevant because search looks the columns up by name.
	 */
	private static String[] BasicMailProjection = new String[] { ContactMethods.PERSON_ID, ContactMethods.DISPLAY_NAME, };
	/**
	 * Single-column projection, so the per-column loop in search yields one number per phone row.
	 */
	private static String[] BasicPhoneProjection = new String[] { Phones.NUMBER };
	
	/**
	 * Builds a parenthesised "column=value" clause. With matchData true, the value is escaped and
	 * quoted and matched against ContactMethods.DATA. Otherwise it is appended as it is and
	 * matched against ContactMethods.PERSON_ID, so it must already be a numeric id.
	 */
	private String getBasicContactsFilterSelection(String filter, boolean matchData) {
		StringBuilder s = new StringBuilder();
		if(matchData)
		{
			s.append("(");
			s.append(ContactMethods.DATA);
			s.append("=");
			s.append(DatabaseUtils.sqlEscapeString(filter));
		}
		else
		{
			s.append("(");
			s.append(ContactMethods.PERSON_ID);
			s.append("=");
			// Appended unquoted: a filter of "17" gives "(" + PERSON_ID column + "=17)".
			s.append(filter);
		}
		s.append(")");
		
		return s.toString();
	}
	
	@Override
	public boolean search (Context context, String senderAddress, ContactsSenderSearch sender) {
		boolean matched = false;
		ContentResolver cr = context.getContentResolver();
		
		final Cursor mailCursor = cr.query(ContactMethods.CONTENT_URI,
				BasicMailProjection,
		        getBasicContactsFilterSelection(senderAddress, true), null, null);
		if (mailCursor != null) {
		    try {
		        if(mailCursor.moveToFirst()) {
		        	matched = true;
		        	final int nameColumn = mailCursor.getColumnIndexOrThrow(ContactMethods.DISPLAY_NAME);
		        	final int idColumn = mailCursor.getColumnIndexOrThrow(ContactMethods.PERSON_ID);
		        	  
		            String name = mailCursor.getString(nameColumn);
		            // Read as a String because it is passed straight into the unquoted id
		            // selection.
		            String phoneID = mailCursor.getString(idColumn);
		            
		            sender.setName(name);
		            
		            Cursor phoneCursor = cr.query(Phones.CONTENT_URI, 
		            		BasicPhoneProjection,
		            		getBasicContactsFilterSelection(phoneID, false), null, null);
		            
		            try {
		            	if(phoneCursor != null && phoneCursor.moveToFirst()) {
		            		do {
		            			// Runs once per projected column, so each phone row reports
		            			// exactly one number.
		            			for (int cursorPosition = 0; cursorPosition < BasicPhoneProjection.length; cursorPosition += 1) {
		            				sender.setNumberData(phoneCursor.getString(cursorPosition));
		            			}
		            		} while (phoneCursor.moveToNext());
		            	}
		            } finally {
		            	if (phoneCursor != null) {
		            		phoneCursor.close();
		            	}
		            }
		        }
		    } finally {
		        mailCursor.close();
		    }
		}
        
		return matched;
	}
}
