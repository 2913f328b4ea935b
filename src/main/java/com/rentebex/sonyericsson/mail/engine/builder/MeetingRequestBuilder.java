/*
 * Builds a message whose multipart body holds the plain text part plus one more part carrying the
 * given inline meeting data, with the calendar-message content class on both the message and that
 * part. It forces isAppendBody to true, so the parent build always makes a multipart, and it
 * overrides appendBodyPart, which replaces the parent's attachment loop.
 */
package com.rentebex.sonyericsson.mail.engine.builder;

import android.content.Context;

import com.rentebex.sonyericsson.mail.MessagingException;
import com.rentebex.sonyericsson.mail.internet.MimeBodyPart;
import com.rentebex.sonyericsson.mail.internet.MimeMultipart;
import com.rentebex.sonyericsson.mail.internet.TextBody;

public class MeetingRequestBuilder extends NomalMailBuilder{

	private static final String TAG = MeetingRequestBuilder.class.getSimpleName();

	String mInlineMetaData;
	String mMimeType;

	
	public MeetingRequestBuilder(Context context,long itemRid,String inlineMetaData,String mimeType) {
		// Attachments are passed as null because the overridden appendBodyPart never reads them.
		super(context, null);
		
		// A null value is stored as an empty string so the text body always gets a non-null
		// string.
		if( inlineMetaData == null)
			mInlineMetaData = "";
		else
			mInlineMetaData = inlineMetaData;
		
		mMimeType = mimeType;
	}	


	/**
     * Create the body holding the inline meeting data.
     * @return The new body
     * @throws MessagingException
     */
    private TextBody make() 
    	throws MessagingException {
    	return new TextBody(mInlineMetaData);
    }  
    

	@Override
	protected boolean isAppendBody() {
		
		return true;
	}
	
	@Override
	protected void appendBodyPart(MimeMultipart mp) throws MessagingException {
		
		
		MimeBodyPart bp = new MimeBodyPart(make());
		// With the alternative subtype, the text part and the meeting part are alternative forms
		// of the same content.
		mp.setSubType("alternative");
		mMessage.addHeader("content-class", "urn:content-classes:calendarmessage");
		
		// add a content-type for text/calendar

		bp.setHeader("Content-Type", mMimeType);
		bp.setHeader("Content-Transfer-Encoding", "base64");
		bp.setHeader("content-class", "urn:content-classes:calendarmessage");
		
		mp.addBodyPart(bp);
	}
}
