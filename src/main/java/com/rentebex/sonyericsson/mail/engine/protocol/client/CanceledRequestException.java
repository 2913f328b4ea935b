package com.rentebex.sonyericsson.mail.engine.protocol.client;

/**
 * Exception thrown when sending a request and a "canceled" condition is
 * detected.
 */
public class CanceledRequestException extends RuntimeException {
    public static final long serialVersionUID = -1L;

    public CanceledRequestException(String message) {
        super(message);
    }

    public CanceledRequestException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public CanceledRequestException(Throwable throwable) {
        super(throwable);
    }
}
