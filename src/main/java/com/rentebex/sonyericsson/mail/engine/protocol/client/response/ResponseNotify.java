/*
 * Wraps a Notify HTTP reply. The constructor turns the body's root into a typed Notify element,
 * and three accessors read its status, responses and valid carrier profiles fields. Each accessor
 * returns null both when the top element failed to build and when that field is itself null. A
 * null result therefore does not say which level was missing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify.NotifyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify.ResponsesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify.ValidCarrierProfilesElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseNotify extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.NOTIFY;
    
    private static final Log log = AndLogFactory.getLog(ResponseNotify.class);
    
    private NotifyElement mNotify;
    
    public ResponseNotify(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // A build failure is swallowed and the field stays null, so a Notify body that cannot be
        // turned into an element still produces an object.
        try {
            mNotify = NotifyElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // element stays null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public NotifyElement getTopElement() {
        return mNotify;
    }
    
    public StatusElement getStatus() {
        return mNotify != null ? mNotify.mStatus :
            null;
    }
    
    public ResponsesElement getResponses() {
        return mNotify != null ? mNotify.mResponses :
            null;
    }
    
    public ValidCarrierProfilesElement getValidCarrierProfiles() {
        return mNotify != null ? mNotify.mValidCarrierProfiles :
            null;
    }
}
