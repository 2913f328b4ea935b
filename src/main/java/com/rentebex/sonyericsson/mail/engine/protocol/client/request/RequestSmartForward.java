/*
 * Builds a SMART_FORWARD request whose body is an RFC 822 file. It keeps the source message's
 * collection, item, long id, occurrence and save-in-sent flag so the base class can read them
 * through the overridden getters. The values are fixed at construction, and each getter returns
 * its field unchanged.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import java.io.File;

public class RequestSmartForward extends EASRequestWithRfc822Body {

    public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;
    
    private final String mCollectionId;
    private final String mItemId;
    private final String mLongId;
    private final String mOccurrence;
    /**
     * Boxed from the primitive constructor argument, so it is never null here even though the
     * getter's Boolean type allows null.
     */
    private final Boolean mSaveInSent;

    public RequestSmartForward(EASClient client, File rfc822File, String collectionId,
            String itemId, String longId, String occurrence, boolean saveInSent) throws SetURIException {
        super(client, rfc822File);

        mCollectionId = collectionId;
        mItemId = itemId;
        mLongId = longId;
        mOccurrence = occurrence;
        mSaveInSent = saveInSent;
        
        // Called only after every field is set, so any getter consulted while the URI is built
        // returns the caller's values rather than null.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected String getCollectionId() {
        return mCollectionId;
    }

    @Override
    protected String getItemId() {
        return mItemId;
    }

    @Override
    protected String getLongId() {
        return mLongId;
    }

    @Override
    protected String getOccurrence() {
        return mOccurrence;
    }

    @Override
    protected Boolean getSaveInSent() {
        return mSaveInSent;
    }
}
