/*
 * Carries a friendly name as a string element tagged FriendlyName in the notify namespace; only a
 * value constructor exists, with no factory that reads a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

public final class FriendlyNameElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "FriendlyName";

    public FriendlyNameElement(String theValue) {
        super(theValue);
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
