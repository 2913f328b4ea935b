/*
 * Wraps the AirSync ClientId string that the client assigns to an item it adds, built from a
 * string or read from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ClientIdElement extends StringElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "ClientId";

	private ClientIdElement(String value) {
		super(value);
	}

	public static ClientIdElement createInstance(String value) {
		// Only a null value yields null; an empty string still produces an element.
		return (value != null) ? new ClientIdElement(value) : null;
	}
	public static ClientIdElement createInstance(Element element) {
		// An element without children gives an empty ClientId rather than null.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
