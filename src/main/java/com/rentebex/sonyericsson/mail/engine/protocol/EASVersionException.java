/*
 * Checked exception for a version string that is null or unknown, as thrown by
 * EASVersion.getInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class EASVersionException extends Exception {
    public static final long serialVersionUID = -1;

    public EASVersionException(String message) {
        super(message);
    }

    public EASVersionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
