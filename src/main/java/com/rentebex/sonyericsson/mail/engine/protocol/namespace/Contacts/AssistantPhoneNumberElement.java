/*
 * Holds a phone number as string text under the tag AssistantTelephoneNumber, which differs from
 * the class name. Tag matching must therefore use ELEMENT_TAG. With no makeupRequestXML override,
 * StringElement writes it for every protocol version.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "AssistantTelephoneNumber" element.
 *
 */
public final class AssistantPhoneNumberElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "AssistantTelephoneNumber";
	
	private AssistantPhoneNumberElement(String value) {
		super(value);
	}
	
	public static AssistantPhoneNumberElement createInstance(String value) {
		return value != null ?
				new AssistantPhoneNumberElement(value) : null;
	}
	
	/**
	 * A node without children becomes "". A first child that is not a String raises
	 * ClassCastException.
	 */
	public static AssistantPhoneNumberElement createInstance(Element element) {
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
