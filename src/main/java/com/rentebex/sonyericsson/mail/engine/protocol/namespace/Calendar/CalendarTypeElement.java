/*
 * Wraps the integer CalendarType value as an element in the target namespace, built from a number,
 * from its text form, or from a parsed XML node whose first child is read as text. The XML factory
 * defers to the string factory, which returns null on missing or non-numeric input. Nothing is
 * written to a request for protocol versions below 14.1.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CalendarTypeElement extends IntegerElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "CalendarType";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	public CalendarTypeElement(int value) {
		super(value);
	}

	/**
	 * Returns null both for a null string and for text Integer.parseInt rejects; for example "abc"
	 * is logged and yields null, while "2" yields an element holding 2.
	 */
	public static CalendarTypeElement createInstance(String value) {
		CalendarTypeElement calendarType = null;
		try {
			if (value != null)
				calendarType = new CalendarTypeElement(
					Integer.parseInt(value));
		} catch (NumberFormatException e) {
			System.err.println("Invalid value: " + value);
		}
		return calendarType;
	}

	public static CalendarTypeElement createInstance(Element xml) {
		String value = "";
		// An element with no children leaves the value as the empty string, which fails to parse,
		// so an empty tag yields null rather than an element.
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	// Only sent for EAS 14.1 and later
	public final StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace defaultNamespace, Namespace declaredNamespace[], EASVersion version,
			BaseElement parent) {
		// For an older version the buffer comes back untouched, so the tag is left out of the
		// request.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0)
			return super.makeupRequestXML(buffer, defaultNamespace,
				declaredNamespace, version, parent);
		else
			return buffer;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
