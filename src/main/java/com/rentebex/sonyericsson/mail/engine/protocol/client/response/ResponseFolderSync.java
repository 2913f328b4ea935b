/*
 * Holds the reply to a FOLDER_SYNC request, which the superclass decodes from WBXML, and exposes
 * the status, the sync key and the Add, Delete and Update change lists. The constructor builds a
 * FolderSyncElement from the root element. Each getter walks down from it and returns null, or 0
 * for the count getters, as soon as a level is missing. getServerId searches the Add entries and
 * then the Update entries for a folder type.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.ChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.CountElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.DeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.UpdateElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseFolderSync extends EASResponseWithWbxmlBody {

    public static final EASCommand COMMAND = EASCommand.FOLDER_SYNC;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseFolderSync.class);

    private FolderSyncElement mFolderSync;

    public ResponseFolderSync(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // Attempt to create top level element.
        try {
            // A missing root leaves mFolderSync null instead of failing the constructor.
            mFolderSync = FolderSyncElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {}
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FolderSyncElement getTopElement() {
        return mFolderSync;
    }

    public StatusElement getStatus() {
        return mFolderSync != null ? mFolderSync.mStatus : null;
    }

    public SyncKeyElement getSyncKey() {
        return mFolderSync != null ? mFolderSync.mSyncKey : null;
    }

    public ChangesElement getChanges() {
        return mFolderSync != null ? mFolderSync.mChanges : null;
    }

    /**
     * Returns the CountElement as sent inside Changes; it is not derived from the array lengths,
     * which getAddCount, getDeleteCount and getUpdateCount report instead.
     */
    public CountElement getCount() {
        ChangesElement changes = getChanges();
        return changes != null ? changes.mCount : null;
    }

    public AddElement[] getAdd() {
        ChangesElement changes = getChanges();
        return changes != null ? changes.mAdd : null;
    }

    /**
     * Turns a null array into 0, so a response without Changes gives 0 here, and getServerId can
     * loop without its own null check.
     */
    public int getAddCount() {
        AddElement[] add = getAdd();
        return add != null ? add.length : 0;
    }

    public DeleteElement[] getDelete() {
        ChangesElement changes = getChanges();
        return changes != null ? changes.mDelete : null;
    }

    public int getDeleteCount() {
        DeleteElement[] delete = getDelete();
        return delete != null ? delete.length : 0;
    }

    public UpdateElement[] getUpdate() {
        ChangesElement changes = getChanges();
        return changes != null ? changes.mUpdate : null;
    }

    public int getUpdateCount() {
        UpdateElement[] update = getUpdate();
        return update != null ? update.length : 0;
    }

    /**
     * Get Server Id with specific folder type in Add and Update Element. Will return null if
     * indicate type does not exists.
     * @param type Type to be queried in Add and Update Element.
     * @return ServerId Found from Add and update element. Null if not found.
     */
    public ServerIdElement getServerId(TypeElement type) {
        int i, j;

        AddElement[] add = getAdd();
        // The bound comes from getAddCount, which is 0 when add is null, so add is never indexed
        // in that case.
        for (i = 0, j = getAddCount(); i < j; i++) {
            // Types are compared with ==, so only the same TypeElement instance matches, not one
            // with an equal value.
            if (add[i].mType == type) {
                return add[i].mServerId;
            }
        }

        // Update entries are checked only when no Add entry matched, so an Add match wins over an
        // Update for the same type.
        UpdateElement[] update = getUpdate();
        for (i = 0, j = getUpdateCount(); i < j; i++) {
            if (update[i].mType == type) {
                return update[i].mServerId;
            }
        }

        return null;
    }
}
