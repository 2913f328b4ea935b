/*
 * Checked exception for client failures that also carries an error type code, so a caller can tell
 * an out-of-memory failure from any other kind through getErrorType.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client;

public class EASClientException extends Exception {
    public static final long serialVersionUID = -1L;
    
    public static final int OUT_OF_MEMORY_ERROR = 0;
    public static final int OTHER_ERROR = 1;
    
    /**
     * Stays OTHER_ERROR unless the constructor taking an error type is used; there is no setter,
     * so the type is fixed once the exception is built.
     */
    private int mErrorType = OTHER_ERROR;

    public EASClientException(String message) {
        super(message);
    }

    public EASClientException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public EASClientException(Throwable throwable) {
        super(throwable);
    }

    public EASClientException(Throwable throwable, int errorType) {
        super(throwable);
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
