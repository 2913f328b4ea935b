/*
 * Wraps a Search element in a WBXML-bodied request tagged SEARCH. The superclass encodes the
 * element, then setURI() runs; either call can throw the declared exceptions.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.SearchElement;

public final class RequestSearch extends EASRequestWithWbXmlBody {
 
    /**
     * The value getCommand() returns, available statically without an instance.
     */
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEARCH;
    
    public RequestSearch(EASClient client, SearchElement search) 
        throws WbxmlException, SetURIException {
            super(client, search);
            setURI();
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }   
}
