/*
 * Represents a SmartForward reply that carries no body. Construction only passes the HTTP response
 * to EASResponseWithNoBody, which may reject it with HttpResponseException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response for the SmartForward command.
 * 
 */
public class ResponseSmartForward extends EASResponseWithNoBody {
    /** The command represented. */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;
    private static final Log log = AndLogFactory.getLog(ResponseSmartForward.class);

    public ResponseSmartForward(final HttpResponse response) throws HttpResponseException {
        super(response);
    }

    /**
     * Returns the shared SMART_FORWARD constant, so the WBXML variant of this response reports the
     * same command.
     */
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
