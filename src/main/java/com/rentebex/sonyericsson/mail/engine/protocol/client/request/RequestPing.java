/*
 * Wraps a Ping element in a WBXML-bodied request tagged PING. The constructor also parses the
 * element's heartbeat interval into an int, exposed through getHeartbeat().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.PingElement;

public final class RequestPing extends EASRequestWithWbXmlBody {

    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PING;
    
    /**
     * Stays -1 when the heartbeat cannot be read, so callers can tell "no heartbeat" from a real
     * interval.
     */
    private int mHeartbeat = -1;
    
    public RequestPing(EASClient client, PingElement ping) 
    throws WbxmlException, SetURIException {
        super(client, ping);
        setURI();
        
        try {
            // Any exception, such as a null interval or a value like "abc", is swallowed and
            // leaves mHeartbeat at -1; "480" gives 480.
            mHeartbeat = Integer.parseInt(ping.mHeartbeatInterval.value());
        } catch (Exception e) {
        }
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    public int getHeartbeat() {
        return mHeartbeat;
    }
}
