/*
 * Checked exception for a policy failure, carrying a message and, if given, the underlying cause.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class PolicyException extends Exception {
    public static final long serialVersionUID = -1;
    public PolicyException(String message) {
        super(message);
    }
    public PolicyException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
