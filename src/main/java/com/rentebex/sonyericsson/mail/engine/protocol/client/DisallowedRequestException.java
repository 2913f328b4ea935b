/*
 * Unchecked exception that marks a request as not allowed; its three constructors hand a message,
 * a cause or both straight to RuntimeException, so callers need not declare it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client;

/**
 * Exception thrown when sending a request that is not allowed.
 */
public class DisallowedRequestException extends RuntimeException {
    public static final long serialVersionUID = -1L;

    public DisallowedRequestException(String message) {
        super(message);
    }

    public DisallowedRequestException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DisallowedRequestException(Throwable throwable) {
        super(throwable);
    }
}
