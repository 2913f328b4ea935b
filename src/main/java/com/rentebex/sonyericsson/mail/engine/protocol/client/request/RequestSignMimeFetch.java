/*
 * Wraps an AirSync Sync element as a WBXML-bodied request under the SYNC command, the same command
 * RequestSync uses, so only the class type tells the two apart.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;

public class RequestSignMimeFetch extends EASRequestWithWbXmlBody {

    public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    public RequestSignMimeFetch(EASClient client, SyncElement sync) throws WbxmlException, SetURIException {
        super(client, sync);
        // setURI() is the last step, so a request returned from this constructor already has its
        // URI, and a SetURIException means no instance is produced.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

}
