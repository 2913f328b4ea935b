/*
 * Builds a final ITEM_OPERATIONS request whose WBXML body is encoded from the given element by the
 * superclass. It stores a long id that the base class can read through getLongId(); the id is
 * assigned first and the URI is set afterwards.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;

public final class RequestItemOperations extends EASRequestWithWbXmlBody {

    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    private final String mLongId;

    public RequestItemOperations(
            EASClient client, 
            ItemOperationsElement itemOperations, 
            String longId) throws WbxmlException, SetURIException {
        super(client, itemOperations);
        // Assigned before setURI() so the getLongId() override returns this id, not null, if the
        // URI is built from it.
        mLongId = longId;
        setURI();
    }

    @Override
    protected String getLongId() {
        return mLongId;
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
     
}
