/*
 * Base for responses whose body is plain text. The constructor reads the entire entity into a
 * String once, and getResponseBody returns that cached string. The entity is always consumed
 * afterwards, so its stream is not read again.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * EAS Response base which has a text body.
 */
abstract class EASResponseWithTextBody extends EASResponse {

    /** The log. */
    protected static final Log log = AndLogFactory.getLog(EASResponseWithTextBody.class);

    /** The body. */
    protected String mBody = null;

    /**
     * EASResponseWithTextBody constructor.
     *
     * @param response the response
     * @exception EASClientException the EAS client exception
     * @exception HttpResponseException the http response exception
     */
    public EASResponseWithTextBody(HttpResponse response) throws EASClientException, HttpResponseException {
        super(response);

        setHeaders(response.getAllHeaders());

        if (mEntity != null) {
            try {
                // Only a length of exactly 0 skips reading; an unknown length of -1 is still read,
                // and when skipped mBody stays null.
                if (mEntity.getContentLength() != 0) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        mEntity.writeTo(bos);
                        // Decoded with the platform default charset, not with any charset named in
                        // the response headers.
                        mBody = new String(bos.toByteArray());

                    } catch (IOException e) {
                        throw new EASClientException(e);
                    }
                }
            } finally {
                // Runs even when reading failed, releasing the entity's content; a failure here is
                // ignored so it cannot mask the EASClientException.
                try {
                    mEntity.consumeContent();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public String getResponseBody() throws EASClientException {
        return mBody;
    }
}
