/*
 * Holds the text of a BusinessAddressState tag. There is no makeupRequestXML override, so
 * StringElement serializes it for every protocol version. Parsing takes the node's first child as
 * the value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BusinessAddressState" element.
 *
 */
public final class BusinessAddressStateElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BusinessAddressState";
	
	private BusinessAddressStateElement(String value) {
		super(value);
	}
	
	public static BusinessAddressStateElement createInstance(String value) {
		return value != null ?
				new BusinessAddressStateElement(value) : null;
	}
	
	/**
	 * The cast assumes the first child is text; an element node in that position throws
	 * ClassCastException. Zero children give "".
	 */
	public static BusinessAddressStateElement createInstance(Element element) {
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
