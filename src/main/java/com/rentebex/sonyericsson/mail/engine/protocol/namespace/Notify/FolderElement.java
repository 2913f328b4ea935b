/*
 * Represents a Folder entry of the notify namespace that holds an optional status and a server id.
 * Outgoing folders are made with only a server id, which leaves the status null. createInstance
 * rebuilds a folder from a parsed node by scanning its children for Status and ServerId tags.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FolderElement
    extends ContainerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Folder";

    public final StatusElement mStatus;
    public final ServerIdElement mServerId;

    /**
     * Private so that a status can only come from parsing; public callers go through the
     * server-id-only constructor.
     */
    private FolderElement(
        final StatusElement theStatus,
        final ServerIdElement theServerId)
    {
        mStatus = theStatus;
        addChild(theStatus);
        mServerId = theServerId;
        addChild(theServerId);
    }

    public FolderElement(final ServerIdElement theServerId) {
        this(null, theServerId);
    }

    static FolderElement createInstance(final Element theSource) {
        StatusElement aStatus = null;
        ServerIdElement aServerId = null;
        // Unrecognised child tags are ignored, a repeated tag keeps its last occurrence, and a
        // missing tag leaves its field null.
        for (int i = 0, j = theSource.getChildCount(); i < j; i++) {
            Element theChild = (Element) theSource.getChild(i);
            String aChildTag = theChild.getName();
            if (aChildTag.equals(StatusElement.ELEMENT_TAG)) {
                aStatus = StatusElement.createInstance(theChild);
            } else if (aChildTag.equals(ServerIdElement.ELEMENT_TAG)) {
                aServerId = ServerIdElement.createInstance(theChild);
            }
        }
        return new FolderElement(aStatus, aServerId);
    }

	@Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
	}

	@Override
    public String tagName() {
		return ELEMENT_TAG;
	}
}
