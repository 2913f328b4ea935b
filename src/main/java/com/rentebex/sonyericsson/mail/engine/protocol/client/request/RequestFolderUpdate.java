/*
 * Wraps a FolderUpdate element in a WBXML-bodied request tagged FOLDER_UPDATE. The superclass
 * encodes the body, then the URI is set, and a failure in either step aborts construction.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;

public final class RequestFolderUpdate extends EASRequestWithWbXmlBody {
    
    /**
     * Readable without an instance; getCommand() returns exactly this value, so both always report
     * FOLDER_UPDATE.
     */
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_UPDATE;
    
    public RequestFolderUpdate(EASClient client, FolderUpdateElement folderUpdate) 
    throws SetURIException, WbxmlException {
        super(client, folderUpdate);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }      
}
