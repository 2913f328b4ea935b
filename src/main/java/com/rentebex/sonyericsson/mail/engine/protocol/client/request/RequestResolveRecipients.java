/*
 * Wraps a ResolveRecipients element in a WBXML-bodied request tagged RESOLVE_RECIPIENTS. The body
 * is encoded by the superclass before the URI is set; failures in either step surface as
 * WbxmlException or SetURIException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;

public final class RequestResolveRecipients extends EASRequestWithWbXmlBody {
    
    /**
     * Static, so the command is available without an instance; getCommand() returns this value for
     * every instance.
     */
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.RESOLVE_RECIPIENTS;
    
    public RequestResolveRecipients(
            EASClient client, 
            ResolveRecipientsElement resolveRecipients)
    throws WbxmlException, SetURIException {
        super(client, resolveRecipients);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }      
}
