/*
 * Wraps an ItemOperations HTTP reply. The superclass handles the response and its WBXML body, and
 * the constructor then builds the typed ItemOperations element tree from the root element. The
 * accessors walk down that tree: status and response come from the top element, and fetch entries
 * come from the response. Each accessor returns null as soon as any level on its path is missing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseItemOperations extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;
    
    private static final Log log = AndLogFactory.getLog(ResponseItemOperations.class);
    
    private ItemOperationsElement mItemOperations;
    
    public ResponseItemOperations(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // A failure to build the element tree is swallowed, so the object still constructs and
        // callers must expect null from every accessor rather than an exception.
        try {
            mItemOperations = ItemOperationsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // element stays null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public ItemOperationsElement getTopElement() {
        return mItemOperations;
    }
    
    public StatusElement getStatus() {
        return mItemOperations != null ? mItemOperations.mStatus : null;
    }
    
    public ResponseElement getResponse() {
        return mItemOperations != null ? mItemOperations.mResponse : null;
    }
    
    public FetchElement[] getFetch() {
        // Goes through getResponse, so both a missing top element and a missing response element
        // yield null here instead of a NullPointerException.
        ResponseElement response = getResponse();
        return response != null ? response.mFetch :
            null;
    }

}
