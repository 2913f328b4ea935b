/*
 * Holds the reply to a GET_HIERARCHY request, which the superclass decodes from WBXML into a
 * FoldersElement listing the folders. The constructor builds that element once from the root
 * element. getFolder returns its folder array, and getServerId searches that array for a folder
 * type. If the root is missing, the element stays null and both accessors return null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FoldersElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.TypeElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseGetHierarchy extends EASResponseWithWbxmlBody {

    public static final EASCommand COMMAND = EASCommand.GET_HIERARCHY;

    /** Log */
    private final static Log log = AndLogFactory.getLog(ResponseGetHierarchy.class);

    private FoldersElement mGetHierarchy;

    public ResponseGetHierarchy(HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        // Attempt to create top level element.
        try {
            // EASResponseException from getRootElement is dropped, leaving mGetHierarchy null
            // rather than failing construction.
            mGetHierarchy = FoldersElement.createInstance(getRootElement());
        }
        catch (EASResponseException e) {}
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public FoldersElement getTopElement() {
        return mGetHierarchy;
    }

    public FolderElement[] getFolder() {
        // Returns null when no top element could be built.
        return mGetHierarchy != null ? mGetHierarchy.mFolder : null;
    }

    /**
     * Get Server Id with specific type.
     * @param type Folder type to be queried.
     * @return ServerId or null if not found.
     */
    public ServerIdElement getServerId(TypeElement type) {
        if (mGetHierarchy != null) {
            // Returns the first folder whose type is the same instance as the argument, compared
            // with ==, so the earliest folder wins when several share a type.
            for (FolderElement folder : mGetHierarchy.mFolder) {
                if (folder.mType == type) {
                    return folder.mServerId;
                }
            }
        }
        return null;
    }
}
