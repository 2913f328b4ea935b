/*
 * Wraps the Exception_StartTime date-time text, the one child that ExceptionElement's string
 * factory requires. The XML factory reads the node's first child as text and defers to the string
 * factory, which returns null only when given null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ExceptionStartTimeElement extends DateTimeElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Exception_StartTime";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	private ExceptionStartTimeElement(String value) {
		super(value);
	}

	public static ExceptionStartTimeElement createInstance(String value) {
		ExceptionStartTimeElement exceptionStartTime = null;
		if (value != null)
			exceptionStartTime = new ExceptionStartTimeElement(value);
		return exceptionStartTime;
	}

	public static ExceptionStartTimeElement createInstance(Element xml) {
		String value = "";
		// A childless node keeps the empty string and still yields an element, so a blank tag
		// counts as present.
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
