/*
 * Carries the text of a BusinessFaxNumber tag as a plain string, with no version check and no
 * number parsing. It is created from a caller's string or from the first child of a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessFaxNumber" element.
 *
 */
public final class BusinessFaxNumberElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessFaxNumber";
	
	private BusinessFaxNumberElement(String value) {
		super(value);
	}
	
	public static BusinessFaxNumberElement createInstance(String value) {
		return value != null ?
				new BusinessFaxNumberElement(value) : null;
	}
	
	/**
	 * An empty BusinessFaxNumber tag still yields an element, with "" as its value.
	 */
	public static BusinessFaxNumberElement createInstance(Element element) {
		int childCount = element.getChildCount();
		String value = (childCount > 0) ?
				(String) element.getChild(0) : "";
		return createInstance(value);
	}
	
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	public String tagName() {
		return ELEMENT_TAG;
	}
	
}
