package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * EAS Response base which has no body.
 */
abstract class EASResponseWithNoBody extends EASResponse {

    /** The log. */
    protected static final Log log = AndLogFactory.getLog(EASResponseWithNoBody.class);

    /**
     * EASResponseWithNoBody constructor.
     *
     * @param response the response
     * @exception HttpResponseException the http response exception
     */
    public EASResponseWithNoBody(HttpResponse response) throws HttpResponseException {
        super(response);
    }

    /**
     * Always null, so toString ends with a blank line followed by the text "null".
     */
    @Override
    public String getResponseBody() {
        return null;
    }
}
