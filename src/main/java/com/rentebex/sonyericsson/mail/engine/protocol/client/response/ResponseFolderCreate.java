/*
 * Holds the reply to a FOLDER_CREATE request, which the superclass decodes from WBXML. The
 * constructor builds a FolderCreateElement once from the root element, and the status, sync key
 * and server id getters read its fields. If the root cannot be obtained, the element stays null
 * and every getter returns null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseFolderCreate extends EASResponseWithWbxmlBody {

    public static final EASCommand COMMAND = EASCommand.FOLDER_CREATE;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseFolderCreate.class);

    private FolderCreateElement mFolderCreate;

    public ResponseFolderCreate(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // Attempt to create top level element.
        try {
            // EASResponseException from getRootElement is caught and dropped, so a body without a
            // root still yields an object, only with a null top element.
            mFolderCreate = FolderCreateElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {}
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderCreateElement getTopElement() {
        return mFolderCreate;
    }

    /**
     * Each getter checks for a missing top element first instead of throwing.
     */
    public StatusElement getStatus() {
        return mFolderCreate != null ? mFolderCreate.mStatus : null;
    }

    public SyncKeyElement getSyncKey() {
        return mFolderCreate != null ? mFolderCreate.mSyncKey : null;
    }

    public ServerIdElement getServerId() {
        return mFolderCreate != null ? mFolderCreate.mServerId : null;
    }
}
