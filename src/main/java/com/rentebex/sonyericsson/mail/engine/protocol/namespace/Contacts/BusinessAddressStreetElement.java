/*
 * Holds the text of a BusinessAddressStreet tag. Values come either directly from a caller, where
 * null yields null, or from a parsed node whose first child becomes the value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessAddressStreet" element.
 *
 */
public final class BusinessAddressStreetElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessAddressStreet";
	
	private BusinessAddressStreetElement(String value) {
		super(value);
	}
	
	public static BusinessAddressStreetElement createInstance(String value) {
		return value != null ?
				new BusinessAddressStreetElement(value) : null;
	}
	
	/**
	 * Only child 0 is consulted, so text split over several child nodes keeps just its first part.
	 * A childless node yields an element with "".
	 */
	public static BusinessAddressStreetElement createInstance(Element element) {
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
