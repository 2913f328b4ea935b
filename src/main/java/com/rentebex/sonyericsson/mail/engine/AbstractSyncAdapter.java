package com.rentebex.sonyericsson.mail.engine;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;

public abstract class AbstractSyncAdapter {

    /**
     * Returns the pending local changes as sync commands, encoded for the given protocol version.
     */
    public abstract CommandsElement localChanges(EASVersion protocolVersion);

    /**
     * Apply batch operation
     *
     * @param sync the response of sync request
     * @param cid  current collection id
     */
    public abstract void commit(ResponseSync sync, CollectionIdElement cid);

    /**
     * Return true if server support DeleteAsMove in request and response
     *
     * @return whether support this feature
     */
    public boolean hasDeleteAsMove() {
        // Defaults to off. Subclasses override this to opt in to DeleteAsMove handling.
        return false;
    }
}
