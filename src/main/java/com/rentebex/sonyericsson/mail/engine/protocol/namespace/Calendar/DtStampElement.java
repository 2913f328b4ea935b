/*
 * Wraps the DTStamp date-time text in a namespace element; the XML factory reads the node's first
 * child as text and passes it to the string factory, which returns null only for a null string.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DtStampElement extends DateTimeElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "DTStamp";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	public DtStampElement(String value) {
		super(value);
	}

	public static DtStampElement createInstance(String value) {
		if (value == null)
			return null;
		else
			return new DtStampElement(value);
	}

	public static DtStampElement createInstance(Element xml) {
		String value = "";
		// A childless node leaves the empty string, so an element is still created with an empty
		// value.
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
