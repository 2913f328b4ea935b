/*
 * Checked exception for WBXML handling that also records an error type, so callers can tell
 * running out of memory apart from other failures.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

public class WbxmlException extends Exception {
    public static final long serialVersionUID = -1;
 
    public final static int OUT_OF_MEMORY_ERROR = 0;
    public final static int OTHER_ERROR = 1;

    /**
     * Defaults to OTHER_ERROR; only the (Throwable, int) constructor sets another value, such as
     * OUT_OF_MEMORY_ERROR.
     */
    private int mErrorType = OTHER_ERROR;

    public WbxmlException(String message) {
        super(message);
    }
    public WbxmlException(String message, Throwable throwable) {
        super(message, throwable);
    }
    public WbxmlException(Throwable cause) {
        super(cause);
    }
    public WbxmlException(Throwable cause, int errorType) {
        super(cause);
        mErrorType = errorType;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
