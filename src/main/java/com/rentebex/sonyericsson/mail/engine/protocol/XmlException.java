/*
 * Checked exception that carries the underlying cause of an XML processing failure.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class XmlException extends Exception {
    public static final long serialVersionUID = -1;

    public XmlException(Throwable cause) {
        super(cause);
    }
}
