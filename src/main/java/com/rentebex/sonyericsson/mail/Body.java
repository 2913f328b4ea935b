package com.rentebex.sonyericsson.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a message or of one of its parts.
 */
public interface Body {

    /**
     * The content itself, without any transfer encoding.
     */
    public InputStream getInputStream() throws MessagingException;

    /**
     * Writes the content as it goes into the message, in the part's transfer encoding.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException;
}
