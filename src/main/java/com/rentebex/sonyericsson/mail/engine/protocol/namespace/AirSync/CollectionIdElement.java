/*
 * Wraps the AirSync CollectionId string that identifies a folder in a Collection, built from a
 * string or read from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CollectionIdElement extends StringElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "CollectionId";

	private CollectionIdElement(String value) {
		super(value);
	}

	public static CollectionIdElement createInstance(String value) {
		// Null maps to null; any other string, even an empty one, becomes a new element.
		return (value != null) ? new CollectionIdElement(value) : null;
	}
	public static CollectionIdElement createInstance(Element element) {
		// An element without children gives an empty id rather than null.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
