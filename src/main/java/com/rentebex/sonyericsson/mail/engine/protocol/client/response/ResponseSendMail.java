/*
 * Represents a send-mail reply whose body has nothing to parse; construction only hands the HTTP
 * response to the base class, and getCommand reports SEND_MAIL.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSendMail extends EASResponseWithNoBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;
    private static final Log log = AndLogFactory.getLog(ResponseSendMail.class);

    public ResponseSendMail(HttpResponse httpResponse) throws HttpResponseException {
        super(httpResponse);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {

        return COMMAND;
    }

}
