/*
 * Wraps the response to a GET_ATTACHMENT command; EASResponseWithBinaryBody handles the body, and
 * no parsing happens here.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseGetAttachment extends EASResponseWithBinaryBody {

    /**
     * Returned by getCommand as the command this response belongs to.
     */
    public static final EASCommand COMMAND = EASCommand.GET_ATTACHMENT;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseGetAttachment.class);

    public ResponseGetAttachment(HttpResponse response) throws HttpResponseException {
        super(response);
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }
}
