/*
 * Base for ActiveSync HTTP responses. It copies the status line, headers and entity from the raw
 * HttpResponse and rejects any status other than 200 during construction. Subclasses supply
 * getResponseBody, which toString uses to render a dump of status, headers and body.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHttpResponse;

/**
 * Response of EAS .
 */
public abstract class EASResponse extends BasicHttpResponse {
    /** The Constant log. */
    protected static final Log log = AndLogFactory.getLog(EASResponse.class);

    protected final HttpEntity mEntity;

    /**
     * EASResponse constructor.
     *
     * @param response the response
     * @exception HttpResponseException the http response exception
     */
    public EASResponse(HttpResponse response) throws HttpResponseException {
        super(response.getStatusLine());
        setHeaders(response.getAllHeaders());

        mEntity = response.getEntity();

        setEntity(mEntity);

        int statusCode = getStatusLine().getStatusCode();
        // Any code but 200, including other 2xx codes such as 204, throws HttpResponseException
        // with the code and reason phrase, so a constructed response always carries status 200.
        switch (statusCode) {
            case HttpStatus.SC_OK:
                break;
            default:
                throw new HttpResponseException(statusCode, getStatusLine().getReasonPhrase());
        }

    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public EASCommandBase.EASCommand getCommand() {
        return null;
    }

    public abstract String getResponseBody() throws EASClientException;

    @Override
    public String toString() {

        // Prepare an output buffer.
        final StringBuffer buffer = new StringBuffer();

        // Dump the status line to the output buffer.
        buffer.append(getStatusLine()).append("\r\n");

        // Dump all headers to the output buffer.
        final Header[] headers = getAllHeaders();

        for (Header header : headers) {
            buffer.append(header).append("\r\n");
        }
        try {
            // The blank line is appended before getResponseBody runs, so a failing or
            // out-of-memory body read is swallowed and the dump ends after that blank line; a null
            // body appends the text "null".
            buffer.append("\r\n").append(getResponseBody());
        } catch (EASClientException e) {
            // do nothing
        } catch (OutOfMemoryError e) {
            // do nothing
        }

        return buffer.toString();
    }
}
