/*
 * Holds the text of an AssistantName tag as a plain string element. It is not gated by version,
 * because nothing here overrides makeupRequestXML. It is built either from a value, where null
 * gives null, or from a parsed node whose first child is its text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "AssistantName" element.
 *
 */
public final class AssistantNameElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "AssistantName";
	
	private AssistantNameElement(String value) {
		super(value);
	}
	
	public static AssistantNameElement createInstance(String value) {
		return value != null ?
				new AssistantNameElement(value) : null;
	}
	
	/**
	 * An empty AssistantName tag still produces an element, with value "" rather than null.
	 */
	public static AssistantNameElement createInstance(Element element) {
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
