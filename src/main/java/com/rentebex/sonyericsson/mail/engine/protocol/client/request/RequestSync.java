/*
 * Wraps an AirSync Sync element as a WBXML request under the SYNC command; the constructor
 * finishes by setting the URI, so a returned instance is ready to send.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;

public final class RequestSync extends EASRequestWithWbXmlBody {

    public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    public RequestSync(EASClient client, SyncElement sync) throws WbxmlException, SetURIException {
        super(client, sync);
        // A SetURIException propagates out, so no half-built request escapes the constructor.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

}
