/*
 * Checked exception for provisioning that needs a passcode; it extends Exception directly, so a
 * catch of ProvisionException does not catch it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class ProvisionRequirePasscodeException extends Exception {

    public static final long serialVersionUID = -1;

    public ProvisionRequirePasscodeException(String message) {
        super(message);
    }

    public ProvisionRequirePasscodeException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
