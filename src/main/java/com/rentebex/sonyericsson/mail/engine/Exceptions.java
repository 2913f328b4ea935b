package com.rentebex.sonyericsson.mail.engine;

import org.apache.http.client.HttpResponseException;

/**
 * Service's shared exceptions.
 *
 */
public class Exceptions {

    /**
     * This exception will be thrown when DataStorage is not ready.
     */
    public static class StorageNotReadyException extends Exception {
        /**
         * Changing this value makes previously serialized instances fail to deserialize.
         */
        private static final long serialVersionUID = 6439003102860546986L;
        public StorageNotReadyException() {
            super("External storage is not ready.");
        }
    }

    /**
     * This exception will be thrown when DataStorage capacity is not enough.
     */
    public static class StorageLowException extends Exception {
        /**
         * Must stay distinct from the other exceptions' serialVersionUID values, just as it must
         * stay stable.
         */
        private static final long serialVersionUID = -7069861354689496494L;
        public StorageLowException() {
            super("External storage is not enough.");
        }
    }

    /**
     * This exception carries the host an HTTP response redirects to.
     */
    public static class RedirectException extends HttpResponseException {
        private static final long serialVersionUID = -7069861354689501294L;
        private String mRedirectHost;

        /**
         * Copies only the status code and message of e. Its cause and stack trace are not kept.
         */
        public RedirectException(HttpResponseException e, String redirectingHost) {
            super(e.getStatusCode(), e.getMessage());
            mRedirectHost = redirectingHost;
        }

        /**
         * Returns the host exactly as given to the constructor, which may be null.
         */
        public String getRedirectString() {
            return mRedirectHost;
        }
    }
}
