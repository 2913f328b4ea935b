package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HTTP;

/**
 * EAS Response base which has a binary body.
 */
abstract class EASResponseWithBinaryBody extends EASResponse {

    /** The log. */
    protected static final Log log = AndLogFactory.getLog(EASResponseWithBinaryBody.class);

    /**
     * EASResponseWithBinaryBody constructor.
     *
     * @param response the response
     * @exception HttpResponseException the http response exception
     */
    public EASResponseWithBinaryBody(HttpResponse response) throws HttpResponseException {
        // The superclass has already copied these headers; this call sets them again from the same
        // response.
        super(response);

        setHeaders(response.getAllHeaders());
    }

    /**
     * Returns the {@link InputStream} of the response body.
     *
     * @return the input stream of the response body
     */
    public InputStream getResponseBodyStream() throws EASClientException {
        try {
            // Returns null when there is no entity, so callers must check for it. Failures reading
            // the content are wrapped in EASClientException.
            return mEntity != null ? mEntity.getContent() : null;
        } catch (IllegalStateException e) {
            throw new EASClientException(e);
        } catch (IOException e) {
            throw new EASClientException(e);
        }
    }

    /**
     * Returns the length of the response body.
     *
     * @return the length of the response body
     */
    public long getContentLength() {
        // Returns 0 when there is no entity. HttpEntity reports an unknown length as a negative
        // value, usually -1.
        return mEntity != null ? mEntity.getContentLength() : 0;
    }

    /**
     * Returns the encoding of the response body.
     *
     * @return the encoding of the response body
     */
    public String getContentEncoding() {
        // The entity's own encoding wins. The last Content-Encoding header is the fallback, and
        // null means neither is present.
        if (mEntity != null && mEntity.getContentEncoding() != null) {
            return mEntity.getContentEncoding().getValue();
        } else {
            Header header = getLastHeader(HTTP.CONTENT_ENCODING);
            return header != null ? header.getValue() : null;
        }
    }

    /**
     * Returns the type of the response body.
     *
     * @return the type of the response body
     */
    public String getContentType() {
        // The entity's own type wins. The last Content-Type header is the fallback, and null means
        // neither is present.
        if (mEntity != null && mEntity.getContentType() != null) {
            return mEntity.getContentType().getValue();
        } else {
            Header header = getLastHeader(HTTP.CONTENT_TYPE);
            return header != null ? header.getValue() : null;
        }
    }

    /**
     * Reads the whole entity into memory and decodes it with the platform default charset. Returns
     * null when there is no entity or an IOException occurs.
     */
    public String getResponseBody_() {
        try {
            if (mEntity != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mEntity.writeTo(bos);
                bos.flush();
                bos.close();
                return bos.toString();
            }
        } catch (IOException e) {
            // do no thing
        }
        return null;
    }

    @Override
    public String getResponseBody() throws EASClientException {
        // Reports only a summary, never the body bytes. For example, an unknown length prints as
        // "Content-Length: -1".
        return String.format(Locale.ENGLISH,
                "Content-Type: %s, Content-Length: %d", getContentType(), getContentLength());
    }
}
