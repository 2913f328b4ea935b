/*
 * Builds an Enable container in the notify namespace around an array of folder elements, kept both
 * as the public mFolder field and as children passed to addChild in one call.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class EnableElement
    extends ContainerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Enable";

    public final FolderElement[] mFolder;

    public EnableElement(final FolderElement[] theFolder) {
        mFolder = theFolder;
        addChild(theFolder);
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
