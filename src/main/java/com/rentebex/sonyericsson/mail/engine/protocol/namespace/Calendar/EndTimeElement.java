/*
 * Wraps the EndTime date-time text in a namespace element; the XML factory reads the node's first
 * child as text and defers to the string factory, which returns null only when handed null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EndTimeElement extends DateTimeElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "EndTime";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	private EndTimeElement(String value) {
		super(value);
	}

	public static EndTimeElement createInstance(String value) {
		EndTimeElement endTime = null;
		if (value != null)
			endTime = new EndTimeElement(value);
		return endTime;
	}

	public static EndTimeElement createInstance(Element xml) {
		String value = "";
		// A childless node keeps the empty string, so an empty EndTime tag still yields an
		// element.
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
