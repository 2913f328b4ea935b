/*
 * Wraps a phone number as string text under the tag Business2TelephoneNumber, written for every
 * version. Null values yield no element. A parsed node contributes its first child as the value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Business2TelephoneNumber" element.
 *
 */
public final class Business2PhoneNumberElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Business2TelephoneNumber";
	
	private Business2PhoneNumberElement(String value) {
		super(value);
	}
	
	public static Business2PhoneNumberElement createInstance(String value) {
		return value != null ?
				new Business2PhoneNumberElement(value) : null;
	}
	
	/**
	 * With no children the value is "", so the result is non-null unless the cast of a non-text
	 * first child throws ClassCastException.
	 */
	public static Business2PhoneNumberElement createInstance(Element element) {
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
