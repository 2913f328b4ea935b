/*
 * Builds a WBXML-bodied request from a SyncElement and reports the SYNC command. The superclass
 * encodes the body, and the constructor then sets the URI.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;

public class RequestMimeFetch extends EASRequestWithWbXmlBody { 
    /**
     * Reports SYNC rather than a command of its own, so anything keyed on getCommand() treats this
     * request as a Sync request.
     */
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;
        
    public RequestMimeFetch(EASClient client, SyncElement sync) throws WbxmlException, SetURIException { 
        super(client, sync);
        setURI();
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
