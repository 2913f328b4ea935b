/*
 * Wraps a Provision element in a WBXML-bodied request tagged PROVISION. The superclass encodes the
 * body, and the constructor sets the URI afterwards; either step may throw.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.ProvisionElement;

public final class RequestProvision extends EASRequestWithWbXmlBody {

    /**
     * Static so it is readable without an instance; getCommand() returns it.
     */
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PROVISION;
    
    public RequestProvision(EASClient client, ProvisionElement provision)
    throws SetURIException, WbxmlException {
        super(client, provision);
        setURI();
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }     
}
