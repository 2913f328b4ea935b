/*
 * Wraps the response to an ACTIVATE command; EASResponseWithTextBody keeps the body as text, and
 * no XML or WBXML parsing is done.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseActivate extends EASResponseWithTextBody {
    /**
     * Returned by getCommand as the command this response belongs to.
     */
    public static final EASCommand COMMAND = EASCommand.ACTIVATE;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseActivate.class);

    public ResponseActivate(HttpResponse response) throws EASClientException, HttpResponseException {
        super(response);
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }
}
