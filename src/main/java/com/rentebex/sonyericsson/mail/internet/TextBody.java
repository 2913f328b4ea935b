/*
 * Holds message text as a String and exposes it three ways: the String itself, an input stream of
 * its UTF-8 bytes, and a written form that is the UTF-8 bytes encoded as chunked base64.
 */
package com.rentebex.sonyericsson.mail.internet;

import com.rentebex.sonyericsson.mail.Body;
import com.rentebex.sonyericsson.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class TextBody implements Body {
    String mBody;

    public TextBody(String body) {
        super();
        mBody = body;
    }

    /**
     * The output is chunked base64, in lines of 76 characters separated by CRLF, not the raw bytes
     * that getInputStream returns; mBody must be non-null here.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        byte[] bytes = mBody.getBytes("UTF-8");
        out.write(Base64.encodeBase64Chunked(bytes));
    }

    /**
     * Return a reference to the entire body as a String.  This avoids processing when the
     * body is in String form already.
     */
    public String getText() {
        return mBody;
    }
    
    public InputStream getInputStream() throws MessagingException {
        byte[] b;
        // ret stays null only if the UTF-8 charset were unavailable, and the Java platform is
        // required to support it.
        InputStream ret = null;
		try {
			b = mBody.getBytes("UTF-8");
			ret = new ByteArrayInputStream(b);
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
    }
}
