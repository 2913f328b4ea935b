/*
 * Builds a bodyless GET_HIERARCHY request. It holds no parameters beyond the client, so the
 * constructor only calls the superclass and sets the URI.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

public final class RequestGetHierarchy extends EASRequestWithNoBody {

    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_HIERARCHY;
    
    public RequestGetHierarchy(EASClient client ) 
            throws SetURIException {
        super(client);
        // Can throw SetURIException, the only checked exception this constructor declares.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
