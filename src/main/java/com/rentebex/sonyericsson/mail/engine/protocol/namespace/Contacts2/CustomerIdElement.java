/*
 * Wraps the CustomerId text of the Contacts2 namespace so it can be read from a kxml2 node and
 * emitted into request XML, where output is skipped for protocol versions before 2.5.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The CustomerId element of the Contacts2 namespace. It is only written for protocol version 2.5 and later.
 */
public final class CustomerIdElement extends StringElement implements TargetNamespace {
	
	public static final String ELEMENT_TAG = "CustomerId";
	
	private CustomerIdElement(String value) {
		super(value);
	}
	
	public static CustomerIdElement createInstance(String value) {
		
		// Null is passed through as null instead of becoming an element that holds a null value.
		if (value != null) {
			return new CustomerIdElement(value);
		} else {
			return null;
		}
	}
	
	public static CustomerIdElement createInstance(Element element) {
		// Reads the first child as text; an element with no children yields an empty-string
		// instance.
		String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
		return createInstance(value);
	}
	
	/**
	 * This element is not supported in protocol versions lower than 2.5.
	 */
	public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNS, Namespace[] prefixes, EASVersion protoVer, BaseElement exceptionHandler) {
		
		// For EAS_2_5 itself the comparison is zero, so the element is written.
		return protoVer.compareTo(EASVersion.EAS_2_5) >= 0 ? super.makeupRequestXML(buffer, defaultNS, prefixes, protoVer,exceptionHandler) : buffer;
	}
	
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	public String tagName() {
		return ELEMENT_TAG;
	}
	
}
