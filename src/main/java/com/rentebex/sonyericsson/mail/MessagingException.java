package com.rentebex.sonyericsson.mail;

/**
 * Thrown when a message cannot be built, read or written.
 */
public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
