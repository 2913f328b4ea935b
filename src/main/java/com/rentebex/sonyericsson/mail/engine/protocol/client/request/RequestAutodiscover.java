/*
 * Builds the Autodiscover request. It is an XML-bodied request whose body comes from the given
 * top-level element, and getCommand() reports AUTODISCOVER.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.io.UnsupportedEncodingException;
import java.net.URI;

public class RequestAutodiscover extends EASRequestWithXmlBody {
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.AUTODISCOVER;
    
    public RequestAutodiscover(EASClient client, TopLevelElement autoDiscover) throws UnsupportedEncodingException { 
        super(client, autoDiscover);
        // The URI is a fixed relative path passed straight to setURI(URI), not built by the
        // no-argument setURI() that the other requests call.
        setURI(URI.create("/autodiscover/autodiscover.xml"));
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
}
