/*
 * Checked exception for a provisioning failure, carrying a message and, if given, the underlying
 * cause.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class ProvisionException extends Exception {
    public static final long serialVersionUID = -1;
    public ProvisionException(String message) {
        super(message);
    }
    public ProvisionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
