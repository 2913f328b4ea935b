/*
 * Carries a phone number as text under the tag BusinessTelephoneNumber, which differs from the
 * class name, so tag matching must use ELEMENT_TAG. Serialization is left entirely to
 * StringElement, with no version gating.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessTelephoneNumber" element.
 *
 */
public final class BusinessPhoneNumberElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessTelephoneNumber";
	
	private BusinessPhoneNumberElement(String value) {
		super(value);
	}
	
	public static BusinessPhoneNumberElement createInstance(String value) {
		return value != null ?
				new BusinessPhoneNumberElement(value) : null;
	}
	
	/**
	 * Zero children give "". Otherwise child 0 must be a String, or the cast throws
	 * ClassCastException.
	 */
	public static BusinessPhoneNumberElement createInstance(Element element) {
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
