/*
 * Builds a GET_ATTACHMENT request that has no body. It carries an attachment name, which the base
 * class can reach through the getAttachmentName() override; the name is stored before the URI is
 * set.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

public final class RequestGetAttachment extends EASRequestWithNoBody {

    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ATTACHMENT;

    private final String mAttachmentName;
    
    public RequestGetAttachment(EASClient client, String attachmentName) 
            throws SetURIException {
        super(client);
        // Assigned ahead of setURI() so getAttachmentName() does not yield null should URI
        // building call it.
        mAttachmentName = attachmentName;
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected String getAttachmentName() {
        return mAttachmentName;
    }
}
