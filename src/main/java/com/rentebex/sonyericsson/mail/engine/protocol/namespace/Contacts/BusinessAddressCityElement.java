/*
 * Holds the text of a BusinessAddressCity tag as string text written for every protocol version.
 * The two factories differ only in where the string comes from.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessAddressCity" element.
 *
 */
public final class BusinessAddressCityElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessAddressCity";
	
	private BusinessAddressCityElement(String value) {
		super(value);
	}
	
	public static BusinessAddressCityElement createInstance(String value) {
		return value != null ?
				new BusinessAddressCityElement(value) : null;
	}
	
	/**
	 * Only the first child is read, so if text arrives split across several child nodes, only the
	 * first piece is kept. An empty node gives "".
	 */
	public static BusinessAddressCityElement createInstance(Element element) {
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
