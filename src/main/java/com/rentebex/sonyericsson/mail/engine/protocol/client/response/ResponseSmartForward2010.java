/*
 * Parses a SmartForward reply with a WBXML body and keeps its root as a SmartForwardElement. A
 * WbxmlException from the superclass still aborts construction. An EASResponseException while
 * building the element is swallowed instead, leaving the response object usable but with a null
 * top element and a null status.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SmartForwardElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response for the SmartForward command.
 * 
 */
public class ResponseSmartForward2010 extends EASResponseWithWbxmlBody {
    /** The command represented. */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;
    private static final Log log = AndLogFactory.getLog(ResponseSmartForward2010.class);

    private SmartForwardElement mSmartForward;

    public ResponseSmartForward2010(final HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        try {
            // If the root cannot be built as a SmartForwardElement, the field stays null instead
            // of failing the constructor.
            mSmartForward = SmartForwardElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // element stays null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public SmartForwardElement getTopElement() {
        return mSmartForward;
    }

    /**
     * Get status of the response.
     * 
     * @return StatusElement.
     */
    public StatusElement getStatus() {
        // Returns null both when the element is absent and when it has no status, so callers
        // cannot tell those two cases apart.
        return (mSmartForward != null) ? mSmartForward.mStatus : null;
    }
}
