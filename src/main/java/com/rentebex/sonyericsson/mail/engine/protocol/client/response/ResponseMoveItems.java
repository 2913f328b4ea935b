/*
 * Wraps a MoveItems HTTP reply. The constructor builds a typed MoveItems element from the body's
 * root, and getResponse exposes that element's array of response entries.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.MoveItemsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.ResponseElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseMoveItems extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MOVE_ITEMS;
    
    private static final Log log = AndLogFactory.getLog(ResponseMoveItems.class);

    private MoveItemsElement mMoveItems;
    
    public ResponseMoveItems(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // An EASResponseException while building leaves the field null, but construction still
        // succeeds. Callers then see null from both getTopElement and getResponse.
        try {
            mMoveItems = MoveItemsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // element stays null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public MoveItemsElement getTopElement() {
        return mMoveItems;
    }
    
    /**
     * Returns the element's response array field itself, or null when the top element was never
     * built.
     */
    public ResponseElement[] getResponse() {
        return mMoveItems != null ? mMoveItems.mResponse : null;
    }
    
}
