/*
 * Holds a device address as a string element tagged DeviceAddress in the notify namespace; it has
 * only a value constructor and no factory that reads a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

public final class DeviceAddressElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "DeviceAddress";

    public DeviceAddressElement(String theValue) {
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
