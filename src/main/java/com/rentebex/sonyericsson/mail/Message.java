package com.rentebex.sonyericsson.mail;

/**
 * A mail message; internet.MimeMessage is the RFC 822 form.
 */
public abstract class Message {

    /**
     * The recipient headers: To, Cc and Bcc.
     */
    public enum RecipientType {
        TO, CC, BCC
    }
}
