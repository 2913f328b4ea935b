/*
 * Holds the text of a BusinessAddressCountry tag as a string element written regardless of
 * version. The string factory turns null into null, and the node factory always supplies a value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessAddressCountry" element.
 *
 */
public final class BusinessAddressCountryElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessAddressCountry";
	
	private BusinessAddressCountryElement(String value) {
		super(value);
	}
	
	public static BusinessAddressCountryElement createInstance(String value) {
		return value != null ?
				new BusinessAddressCountryElement(value) : null;
	}
	
	/**
	 * Reads the first child only as a String. With zero children the value falls back to "" and a
	 * non-null element results.
	 */
	public static BusinessAddressCountryElement createInstance(Element element) {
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
