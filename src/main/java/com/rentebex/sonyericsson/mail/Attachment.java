package com.rentebex.sonyericsson.mail;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Attachments of an outgoing message.
 */
public class Attachment {

    /**
     * A local file or content Uri that goes into the message as a base64 part.
     */
    public static class LocalAttachmentBody implements Body {
        private final Uri mUri;
        private final Context mContext;

        public LocalAttachmentBody(Uri uri, Context context) {
            mUri = uri;
            mContext = context;
        }

        public InputStream getInputStream() throws MessagingException {
            try {
                return mContext.getContentResolver().openInputStream(mUri);
            } catch (FileNotFoundException e) {
                throw new MessagingException("Attachment not found: " + mUri, e);
            }
        }

        /**
         * Writes the content base64 encoded in CRLF lines of 76 characters; the part's
         * Content-Transfer-Encoding must say base64. out stays open.
         */
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            InputStream in = getInputStream();
            try {
                Base64OutputStream base64Out = new Base64OutputStream(out, Base64.CRLF | Base64.NO_CLOSE);
                IOUtils.copy(in, base64Out);
                base64Out.close();
            } finally {
                in.close();
            }
        }
    }
}
