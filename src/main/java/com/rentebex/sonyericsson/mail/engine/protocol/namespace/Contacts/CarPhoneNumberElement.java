/*
 * Carries a phone number under the tag CarTelephoneNumber as text written for every version. Null
 * input to the string factory produces null, while the node factory supplies a non-null value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "CarTelephoneNumber" element.
 *
 */
public final class CarPhoneNumberElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "CarTelephoneNumber";
	
	private CarPhoneNumberElement(String value) {
		super(value);
	}
	
	public static CarPhoneNumberElement createInstance(String value) {
		return value != null ?
				new CarPhoneNumberElement(value) : null;
	}
	
	/**
	 * The value is child 0 cast to String, or "" for an empty node, so createInstance(String) is
	 * never passed null from here.
	 */
	public static CarPhoneNumberElement createInstance(Element element) {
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
