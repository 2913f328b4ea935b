/*
 * Checked exception for a failure to set a URI; the cause-only constructor takes its message from
 * the cause's toString.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class SetURIException extends Exception {
    public static final long serialVersionUID = -1;
    public SetURIException(String message) {
        super(message);
    }
    public SetURIException(String message, Throwable throwable) {
        super(message, throwable);
    }
    public SetURIException(Throwable cause) {
        super(cause);
    }
}
