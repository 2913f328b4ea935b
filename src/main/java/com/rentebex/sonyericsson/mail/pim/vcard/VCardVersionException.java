/*
 * Extends VCardException without new state; constructors take no argument or a message.
 */
package com.rentebex.sonyericsson.mail.pim.vcard;

public class VCardVersionException extends VCardException {

    public VCardVersionException() {
    }

    public VCardVersionException(String msg) {
        super(msg);
    }
}
