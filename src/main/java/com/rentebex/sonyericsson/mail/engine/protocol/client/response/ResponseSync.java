/*
 * Parses a Sync reply body into a SyncElement and offers per-collection lookups over it. Nearly
 * every getter is built on getCollection, which scans the Collections list for a matching id. From
 * the matched collection, the getters read either its Commands block or its Responses block and
 * return the requested array. A null at any level gives null, or 0 for the fetch count. If
 * building the root fails with EASResponseException, mSync stays null and every lookup returns
 * null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.LimitElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ResponsesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.WaitElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response for the Sync command.
 * 
 */
public final class ResponseSync extends EASResponseWithWbxmlBody {
    /** The command represented. */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;
    private static final Log log = AndLogFactory.getLog(ResponseSync.class);

    /**
     * Null when the root could not be built as a SyncElement. Every accessor guards against that
     * case.
     */
    private SyncElement mSync;

    public ResponseSync(final HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        try {
            mSync = SyncElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // mSync remains null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public SyncElement getTopElement() {
        return mSync;
    }

    public CollectionsElement getCollections() {
        return (mSync != null) ? mSync.mCollections : null;
    }

    public SyncKeyElement getSyncKey(final CollectionIdElement collectionId) {
        final CollectionElement col = getCollection(collectionId);
        // Null both when the collection is missing and when it has no SyncKey.
        return (col != null) ? col.mSyncKey : null;
    }

    /**
     * Requires a non-null collectionId because its value is read for each comparison. The scan
     * returns the first collection whose id compares equal, so with duplicate ids the later ones
     * are never reached.
     */
    public CollectionElement getCollection(final CollectionIdElement collectionId) {
        final CollectionsElement cols = getCollections();
        // Covers three cases: the whole response is missing, the Collections element is missing,
        // or it holds no collection list.
        if ((cols == null) || (cols.mCollection == null)) {
            return null;
        }
        for (CollectionElement col : cols.mCollection) {
            if (col.mCollectionId.value().compareTo(collectionId.value()) == 0) {
                return col;
            }
        }
        return null;
    }
    
    public boolean moreAvailable(final CollectionIdElement collectionId) {
        final CollectionElement collection = getCollection(collectionId);
        // Only the presence of the MoreAvailable element matters here; its content is never read.
        return (collection != null && collection.mMoreAvailable != null);
    }

    /**
     * Commands holds the changes sent by the server, while Responses (below) holds the server's
     * answers to changes the client sent.
     */
    public CommandsElement getCommands(final CollectionIdElement collectionId) {
        final CollectionElement col = getCollection(collectionId);
        return (col != null) ? col.mCommands : null;
    }

    public ResponsesElement getResponses(final CollectionIdElement collectionId) {
        final CollectionElement col = getCollection(collectionId);
        return (col != null) ? col.mResponses : null;
    }

    /**
     * Like the other array getters, this returns the element's array field as it is, so a missing
     * block and an absent child both give null.
     */
    public AddElement[] getCommandAdd(final CollectionIdElement collectionId) {
        final CommandsElement c = getCommands(collectionId);
        return (c != null) ? c.mAdd : null;
    }

    public AddElement[] getResponseAdd(final CollectionIdElement collectionId) {
        final ResponsesElement c = getResponses(collectionId);
        return (c != null) ? c.mAdd : null;
    }

    public DeleteElement[] getCommandDelete(final CollectionIdElement collectionId) {
        final CommandsElement c = getCommands(collectionId);
        return (c != null) ? c.mDelete : null;
    }

    public DeleteElement[] getResponseDelete(final CollectionIdElement collectionId) {
        final ResponsesElement c = getResponses(collectionId);
        return (c != null) ? c.mDelete : null;
    }

    public SoftDeleteElement[] getCommandSoftDelete(final CollectionIdElement collectionId) {
        final CommandsElement c = getCommands(collectionId);
        return (c != null) ? c.mSoftDelete : null;
    }

    public SoftDeleteElement[] getResponseSoftDelete(final CollectionIdElement collectionId) {
        final ResponsesElement c = getResponses(collectionId);
        return (c != null) ? c.mSoftDelete : null;
    }

    public ChangeElement[] getCommandChange(final CollectionIdElement collectionId) {
        final CommandsElement c = getCommands(collectionId);
        return (c != null) ? c.mChange : null;
    }

    public ChangeElement[] getResponseChange(final CollectionIdElement collectionId) {
        final ResponsesElement c = getResponses(collectionId);
        return (c != null) ? c.mChange : null;
    }

    public FetchElement[] getFetch(final CollectionIdElement collectionId) {
        final ResponsesElement c = getResponses(collectionId);
        return (c != null) ? c.mFetch : null;
    }

    /**
     * Example: three Fetch entries give 3. A missing collection, missing Responses or missing
     * Fetch array each give 0.
     */
    public int getFetchCount(final CollectionIdElement collectionId) {
        final FetchElement[] fetches = getFetch(collectionId);
        return (fetches != null) ? fetches.length : 0;
    }

    /**
     * Resolves the status in this order: first the matched collection's own status, then the
     * top-level Sync status, then null.
     */
    public StatusElement getStatus(final CollectionIdElement collectionId) {
        StatusElement status = null;

        if (collectionId != null) {
            final CollectionElement col = getCollection(collectionId);
            if (col != null) {
                // Example: a matched collection without a Status element reports SUCCESS rather
                // than null.
                status = (col.mStatus != null) ? col.mStatus : StatusElement.SUCCESS;
            }
            else {
                // When the id matches no collection, the top-level Sync status is used, for
                // example a whole-request error.
                if (mSync != null && mSync.mStatus != null) {
                    status = mSync.mStatus;
                }
            }
        }
        else {
            // A null collectionId skips the collection lookup entirely and reports only the
            // top-level status.
            if (mSync != null && mSync.mStatus != null) {
                status = mSync.mStatus;
            }
        }
        
        return status;
    }

    /**
     * Both the limit and the wait are read from the top-level Sync element and are null when the
     * element is absent.
     */
    public LimitElement getLimit() {
        return (mSync != null) ? mSync.mLimit : null;
    }

    public WaitElement getWait() {
        return (mSync != null) ? mSync.mWait : null;
    }

}
