/*
 * Wraps a Ping HTTP reply. The constructor builds a typed Ping element from the body's root, and
 * four accessors read its status, folders, max folders and heartbeat interval fields. When
 * building fails with EASResponseException, the element is left null and every accessor returns
 * null, as getTopElement does.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.FoldersElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.MaxFoldersElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.PingElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponsePing extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PING;

    private static final Log log = AndLogFactory.getLog(ResponsePing.class);

    private PingElement mPing;

    public ResponsePing(HttpResponse response) throws HttpResponseException,
            WbxmlException {
        super(response);

        // Only EASResponseException is caught here; the exceptions the constructor declares pass
        // through to the caller.
        try {
            mPing = PingElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // element stays null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public PingElement getTopElement() {
        return mPing;
    }

    /**
     * Returns null either when the Ping element was not built or when its status field is null.
     * This null rule is the same for the folders, max folders and heartbeat interval accessors
     * below, so check each result before use.
     */
    public StatusElement getStatus() {
        return mPing != null ? mPing.mStatus :
                null;
    }

    public FoldersElement getFolders() {
        return mPing != null ? mPing.mFolders :
                null;
    }

    public MaxFoldersElement getMaxFolders() {
        return mPing != null ? mPing.mMaxFolders :
                null;
    }

    public HeartbeatIntervalElement getHeartbeatInterval() {
        return mPing != null ? mPing.mHeartbeatInterval :
                null;
    }
}
