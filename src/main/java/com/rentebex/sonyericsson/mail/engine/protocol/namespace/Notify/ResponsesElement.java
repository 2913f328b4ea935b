/*
 * Collects the Folder entries of a Responses node in the notify namespace into an array and adds
 * them as children. Instances are made only through createInstance, since the constructor is
 * private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResponsesElement
    extends ContainerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Responses";

    public final FolderElement[] mFolders;

    private ResponsesElement(final FolderElement[] theFolders) {
        mFolders = theFolders;
        addChild(theFolders);
    }

    static ResponsesElement createInstance(final Element theSource) {
        // A Vector gathers matches because the folder count is unknown until the scan ends;
        // non-Folder children are dropped, and a node without folders gives a zero-length array,
        // not null.
        Vector<FolderElement> theFolders = new Vector<FolderElement>();
        for (int i = 0, j = theSource.getChildCount(); i < j; i++) {
            Element theChild = (Element) theSource.getChild(i);
            if (theChild.getName().equals(FolderElement.ELEMENT_TAG)) {
                theFolders.add(FolderElement.createInstance(theChild));
            }
        }
        return new ResponsesElement(theFolders.toArray(new FolderElement[0]));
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
