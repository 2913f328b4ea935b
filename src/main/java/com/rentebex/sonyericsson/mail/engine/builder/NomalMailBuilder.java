/*
 * Gathers sender, recipients, subject, body text and headers into one MIME message, then writes it
 * out as an RFC 822 file in the cache directory. build decides between a single text body and a
 * multipart, asking isAppendBody and appendBodyPart, which subclasses can override to add their
 * own parts after the text. The setters change the shared message at once, so they must run before
 * build for their values to be written.
 */
package com.rentebex.sonyericsson.mail.engine.builder;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.Attachment;
import com.rentebex.sonyericsson.mail.Message;
import com.rentebex.sonyericsson.mail.MessagingException;
import com.rentebex.sonyericsson.mail.internet.MimeBodyPart;
import com.rentebex.sonyericsson.mail.internet.MimeMessage;
import com.rentebex.sonyericsson.mail.internet.MimeMultipart;
import com.rentebex.sonyericsson.mail.internet.TextBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class NomalMailBuilder {
	
	
	private final Context mContext;
	/**
	 * Defaults to empty so that build still makes a text part when setBody was never called.
	 */
	private String mBody = "";
	
	/**
	 * This field has package access, so subclasses in this package add headers to the same
	 * message.
	 */
	MimeMessage mMessage = new MimeMessage();
	protected Address mFrom;
	
	protected ContentValues[] mAttachments ;
	
	public NomalMailBuilder(Context context,ContentValues[] attachments) {
		super();
		mContext = context;
		mAttachments = attachments;
	}

	
	public Address setFrom(String accountMail) throws MessagingException{
		mFrom = new Address(accountMail);
		mMessage.setFrom(mFrom);
		return mFrom;
	}
	
	public Address[] getToAddress(){
		Address[] array;
		try {
			array = mMessage.getRecipients(Message.RecipientType.TO);
		} catch (MessagingException e) {
			array = new Address[0];
		} 
		
		return array;
	}
	
	
	public void setRecipients(final Message.RecipientType type, final Address[] address) 
			throws MessagingException{
		mMessage.setRecipients(type, address);
	}
	
    public void setSubject(final String subject) 
    		throws MessagingException{
    	mMessage.setSubject(subject);
    }
    
    public void setBody(final String body){
    	mBody = body;
    }
    
	/**
     * Set Read Report request header
     * @throws MessagingException
     */
    public void setReadReportRequired()
    		throws MessagingException{
    	// setFrom must be called before this, or mFrom is null.
    	mMessage.setHeader("Disposition-Notification-To",mFrom.getAddress());
    }
    

	public void setImportance(int importance) throws MessagingException
	{
		// Importance 2 gives X-Priority 1 and High, 0 gives 5 and Low, and any other value adds no
		// priority headers.
		if(importance == 2)
		{
			mMessage.setHeader("X-Priority", "1"); 
			mMessage.setHeader("X-MSMail-Priority","High");
		}
		else if(importance == 0)
		{
			mMessage.setHeader("X-Priority", "5"); 
			mMessage.setHeader("X-MSMail-Priority","Low");
		}
	}	  
    
    /**
     * Simple method to build a message.
     * @throws MessagingException
     */
    public File build() 
    		throws MessagingException,IOException{
    	
        // set mime type
        mMessage.setHeader("MIME-Version", "1.0");
        
        // The sent date is taken when build runs, not when the setters were called.
        mMessage.setSentDate(new Date());
        
        TextBody tb = new TextBody(mBody);
        
        // In the multipart case the text/plain part always comes first and the appended parts
        // follow it.
        if (isAppendBody()) {
            // Build the multi-part message
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(new MimeBodyPart(tb, "text/plain"));
            appendBodyPart(mp);
            mMessage.setBody(mp);
        } else {
            // Plain single-part message
        	mMessage.setBody(tb);
        }
        
        return makeFiles();
    }
    
    
    private File makeFiles() 
    		throws IOException,FileNotFoundException,MessagingException{
    	// A new uniquely named temp file is made on each call and is not deleted here.
    	File rfc822File = File.createTempFile("rfc822_temp", null,mContext.getCacheDir());
       	FileOutputStream fos = new FileOutputStream(rfc822File);
        try {
            mMessage.writeTo(fos);
            fos.flush();
        } finally {
            fos.close();
        }
        
        return rfc822File;
    }
    
	
    
	protected  Context getContext(){
		return mContext;
	}
    
	/**
	 * Override this method to add further body parts after the text part.
	 */
	protected boolean isAppendBody() {
		// Any non-null array, even an empty one, gives a multipart message.
		return mAttachments != null;
	}
	
	protected void appendBodyPart(MimeMultipart mp) throws MessagingException {
		for(ContentValues attachment : mAttachments){
			
			String name = attachment.getAsString("_display_name");
	        String contentType = attachment.getAsString("mime_type");
	        attachment.getAsLong("_size").longValue();
	        String uriString = attachment.getAsString("_data");
	        
	        
	        // Entries whose data string is missing or empty are skipped without error.
	        if(!TextUtils.isEmpty(uriString)) {
	            Uri uri = Uri.parse(uriString);
	            MimeBodyPart bp = new MimeBodyPart(new Attachment.LocalAttachmentBody(uri, mContext));
	            // For example, type image/png and name a.png give the value image/png;
	            // name="a.png".
	            bp.setHeader("Content-Type",
	            		String.format("%s; name=\"%s\"", contentType, name));
	            bp.setHeader("Content-Transfer-Encoding", "base64");
	            bp.setHeader("Content-Disposition",
	            		String.format("attachment; filename=\"%s\"", name));
	            mp.addBodyPart(bp);
	        }
		}
	}
	
    public void setHeader(String name, String value) throws MessagingException{
        mMessage.setHeader(name, value);
    }
}
