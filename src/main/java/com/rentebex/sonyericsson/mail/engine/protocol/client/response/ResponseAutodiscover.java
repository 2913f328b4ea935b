/*
 * Holds the reply to an AUTODISCOVER request, whose XML body the superclass parses into a
 * document. The constructor then builds the typed AutoDiscoverElement from the root element, and
 * getTopElement and getResponseElement read from it. If the body is empty or has no root, the
 * element stays null and both accessors return null instead of throwing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.XmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.ResponseElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseAutodiscover extends EASResponseWithXmlBody {
    public static final EASCommand COMMAND = EASCommand.AUTODISCOVER;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseAutodiscover.class);
    
    private AutoDiscoverElement mAutoDiscover;
    
    public ResponseAutodiscover(HttpResponse response) throws EASClientException, HttpResponseException, XmlException {
        super(response);
        // Attempt to create top level element.
        try {
            // An EASResponseException from getRootElement is caught and dropped here, leaving
            // mAutoDiscover null rather than failing construction.
            mAutoDiscover = AutoDiscoverElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {}
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public AutoDiscoverElement getTopElement() {
        return mAutoDiscover;
    }

    public ResponseElement[] getResponseElement() {
        // Returns null when no top element could be built.
        return mAutoDiscover != null ? mAutoDiscover.mResponse : null;
    }
}
