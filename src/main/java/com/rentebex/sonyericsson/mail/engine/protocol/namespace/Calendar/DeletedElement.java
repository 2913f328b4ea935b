/*
 * Maps the numeric Exception_IsDeleted tag onto a boolean element: the XML factory reads the first
 * child as text and the string factory parses it, treating any nonzero number as true.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeletedElement extends BooleanElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "Exception_IsDeleted";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	private DeletedElement(boolean value) {
		super(value);
	}

	public static DeletedElement createInstance(String value) {
		DeletedElement deleted = null;
		int number = 0;
		if (value != null)
			try {
				number = Integer.parseInt(value);
				// For example "1" or "5" give true and "0" gives false; text that fails to parse,
				// including the empty string from a childless node, is logged and yields null.
				deleted = new DeletedElement(number != 0);
			} catch (NumberFormatException e) {
				System.err.println("Invalid Deleted: " + value);
			}
		return deleted;
	}

	public static DeletedElement createInstance(Element xml) {
		String value = "";
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
