package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.EstimateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response to GetItemEstimate. The GetItemEstimate top element is built from the WBXML root at
 * construction.
 */
public class ResponseGetItemEstimate extends EASResponseWithWbxmlBody {

    public static final EASCommand COMMAND = EASCommand.GET_ITEM_ESTIMATE;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseGetItemEstimate.class);

    private GetItemEstimateElement mGetItemEstimate;

    public ResponseGetItemEstimate(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // Attempt to create top level element.
        try {
            // A missing body or root is swallowed here and leaves mGetItemEstimate null. The
            // getters then return null instead of throwing.
            mGetItemEstimate = GetItemEstimateElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {}
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public GetItemEstimateElement getTopElement() {
        return mGetItemEstimate;
    }

    public ResponseElement getResponse() {
        return mGetItemEstimate != null ? mGetItemEstimate.mResponse : null;
    }

    /**
     * Returns null when either the top element or its Response is missing.
     */
    public StatusElement getStatus() {
        ResponseElement response = getResponse();
        return response != null ? response.mStatus : null;
    }

    /**
     * Retrieve collection element in Get Item Estimate Response with given collection Id.
     * @param collectionId <CollectionId> element used to query collection.
     * @return CollectionElement with same <CollectionId> value. Else return null if not found.
     */
    public CollectionElement getCollection(CollectionIdElement collectionId) {
        // The lookup is a linear scan over the collections, and the first collection whose value()
        // compares equal wins. collectionId must be non-null, and every listed collection must
        // carry a CollectionId.
        ResponseElement response = getResponse();
        CollectionElement[] collection = response != null ? response.mCollection : null;
        if (collection != null) {
            for (CollectionElement c : collection) {
                // Ids are matched by value with compareTo, not by instance as the folder type
                // lookups are.
                if (0 == c.mCollectionId.value().compareTo(collectionId.value())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Retrieve estimate element in Get Item Estimate response with given collection Id.
     * @param collectionId <CollectionId> element
     * @return EstimateElement. Null if collection cannot be found with given <CollectionId>.
     */
    public EstimateElement getEstimate(CollectionIdElement collectionId) {
        // Returns null both when no collection matches and when the matching collection has no
        // Estimate.
        CollectionElement collection = getCollection(collectionId);
        return collection != null ? collection.mEstimate : null;
    }
}
