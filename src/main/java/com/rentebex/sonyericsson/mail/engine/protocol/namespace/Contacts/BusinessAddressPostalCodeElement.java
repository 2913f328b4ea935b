/*
 * Holds the text of a BusinessAddressPostalCode tag as a string, with no numeric parsing, unlike
 * BodySizeElement. The value factory maps null to null. The node factory supplies its first child,
 * or "" when there is none.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessAddressPostalCode" element.
 *
 */
public final class BusinessAddressPostalCodeElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessAddressPostalCode";
	
	private BusinessAddressPostalCodeElement(String value) {
		super(value);
	}
	
	public static BusinessAddressPostalCodeElement createInstance(String value) {
		return value != null ?
				new BusinessAddressPostalCodeElement(value) : null;
	}
	
	/**
	 * A postal code tag with no text produces an element whose value is "", not null, so callers
	 * cannot rely on a null check to detect it.
	 */
	public static BusinessAddressPostalCodeElement createInstance(Element element) {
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
