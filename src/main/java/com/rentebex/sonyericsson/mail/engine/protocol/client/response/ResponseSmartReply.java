/*
 * Represents a SmartReply reply that carries no body. Construction only passes the HTTP response
 * to EASResponseWithNoBody, which may reject it with HttpResponseException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response for the SmartReply command.
 * 
 */
public class ResponseSmartReply extends EASResponseWithNoBody {
    /** The command represented. */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_REPLY;
    private static final Log log = AndLogFactory.getLog(ResponseSmartReply.class);

    public ResponseSmartReply(final HttpResponse response) throws HttpResponseException {
        super(response);
    }

    /**
     * Returns the shared SMART_REPLY constant, the same value that the WBXML variant of this
     * response reports.
     */
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
