/*
 * Holds the reply to a FOLDER_UPDATE request, which the superclass decodes from WBXML. The
 * constructor builds a FolderUpdateElement once from the root element, and getStatus and
 * getSyncKey read its fields. If the root cannot be obtained, the element stays null and both
 * getters return null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseFolderUpdate extends EASResponseWithWbxmlBody {

    public static final EASCommand COMMAND = EASCommand.FOLDER_UPDATE;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseFolderUpdate.class);

    private FolderUpdateElement mFolderUpdate;

    public ResponseFolderUpdate(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // Attempt to create top level element.
        try {
            // EASResponseException from getRootElement is caught and dropped, so a body without a
            // root still yields an object, only with a null top element.
            mFolderUpdate = FolderUpdateElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {}
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderUpdateElement getTopElement() {
        return mFolderUpdate;
    }

    /**
     * Each getter checks for a missing top element first instead of throwing.
     */
    public StatusElement getStatus() {
        return mFolderUpdate != null ? mFolderUpdate.mStatus : null;
    }

    public SyncKeyElement getSyncKey() {
        return mFolderUpdate != null ? mFolderUpdate.mSyncKey : null;
    }
}
