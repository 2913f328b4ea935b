/*
 * Base for requests whose body is an RFC822 message file. The file is sent as the message/rfc822
 * entity, and its text is read into mBody only on the first getRequestBody call.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.FileEntity;

abstract class EASRequestWithRfc822Body extends EASRequest {
	protected static final Log log=AndLogFactory.getLog(EASRequestWithRfc822Body.class);

	private final File mFile;

	public EASRequestWithRfc822Body(EASClient client, File rfc822File) {

		super(client);

		mFile = rfc822File;
		if (rfc822File != null) {
			FileEntity entity = new FileEntity(rfc822File,
					"message/rfc822");
			setEntity(entity);
		}
		setHeader("Content-Type", "message/rfc822");
		setHeader("Cache-Control", "no-cache");
		// Replaces the Keep-Alive set by the base constructor.
		setHeader("Connection", "Close");
	}

    @Override
	public String getRequestBody() {
        // Reads the file once and caches its text in mBody. An OutOfMemoryError caches a short
        // placeholder instead. A missing or unreadable file leaves mBody null, so the next call
        // tries again.
        if( mBody == null && mFile != null ){
        	FileInputStream fileIn = null;
        	try {
        		try{
        			fileIn =  new FileInputStream(mFile);
        			mBody = IOUtils.toString(fileIn);
        		}catch(OutOfMemoryError e){
        			mBody = "request body is too large...";
        		}finally{
        			if( fileIn != null ){
        				fileIn.close();
        			}
        		}
			} catch (FileNotFoundException e) {
				
			} catch (IOException e) {
				
			}
        }
		return mBody;
    }
}
