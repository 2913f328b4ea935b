/*
 * Holds a folder's server id as a string element tagged ServerId in the notify namespace, built
 * from a given string or from a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ServerIdElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "ServerId";

    public ServerIdElement(final String theValue) {
        super(theValue);
    }

    public static ServerIdElement createInstance(Element theSource) {
        // A childless node gives an empty id; otherwise the first child is taken as the text.
        return new ServerIdElement(theSource.getChildCount() > 0 ?
            ((String) theSource.getChild(0)) : "");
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
