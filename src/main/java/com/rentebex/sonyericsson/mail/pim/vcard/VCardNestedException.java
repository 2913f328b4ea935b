/*
 * Extends VCardException with no added state, offering a no-argument and a message constructor.
 */
package com.rentebex.sonyericsson.mail.pim.vcard;

public class VCardNestedException extends VCardException {

    public VCardNestedException() {
    }

    public VCardNestedException(String msg) {
        super(msg);
    }
}
