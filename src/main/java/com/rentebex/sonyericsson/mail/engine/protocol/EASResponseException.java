/*
 * Checked exception for a failed ActiveSync response, which can carry a numeric error code.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class EASResponseException extends Exception {
    public static final long serialVersionUID = -1;

    /**
     * Stays 0 unless the (String, int) constructor is used, so 0 means no code was supplied.
     */
    private int mErrorCode = 0;

    public EASResponseException(String message) {
        super(message);
    }

    public EASResponseException(String message, int errorCode) {
        // Adds the code to the message, so "Sync failed" with 3 becomes "Sync failed : 3".
        super(message + " : " + errorCode);
        mErrorCode = errorCode;
    }

    public EASResponseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public int getErrorCode() {
      return mErrorCode;
    }
}
