/*
 * Wraps a single category name as a string element; the XML factory reads the node's first child
 * as text and hands it to the string factory, which returns null only for a null string.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CategoryElement extends StringElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "Category";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	private CategoryElement(String value) {
		super(value);
	}

	public static CategoryElement createInstance(String value) {
		if (value == null)
			return null;
		else
			return new CategoryElement(value);
	}

	public static CategoryElement createInstance(Element xml) {
		String value = "";
		// A childless node keeps the empty string, so it still produces an element whose value is
		// empty.
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
