/*
 * Wraps the integer FirstDayOfWeek value as an element, built from a number, from numeric text, or
 * from a parsed XML node whose first child is read as text. Text that is null or not an integer
 * yields null, and the XML path always passes through that check. Nothing is written to a request
 * for protocol versions below 14.1.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FirstDayOfWeekElement extends IntegerElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "FirstDayOfWeek";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	public FirstDayOfWeekElement(int value) {
		super(value);
	}

	public static FirstDayOfWeekElement createInstance(String value) {
		FirstDayOfWeekElement firstDayOfWeek = null;
		if (value != null)
			try {
				// For example "1" gives an element holding 1, while "" from an empty tag throws
				// inside parseInt, is logged, and leaves the result null.
				firstDayOfWeek = new FirstDayOfWeekElement(
						Integer.parseInt(value));
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		return firstDayOfWeek;
	}

	public static FirstDayOfWeekElement createInstance(Element xml) {
		String value = "";
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}
	
	// Only sent for EAS 14.1 and later
	public final StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// An older version gets the buffer back with nothing appended, so the value is left out of
		// the request.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0)
			return super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent);
		else
			return buffer;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
