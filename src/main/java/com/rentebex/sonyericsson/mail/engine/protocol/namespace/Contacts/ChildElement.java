/*
 * Holds the text of a Child tag as a string written for every version. It is created from a value,
 * where null gives null, or from a parsed node whose first child is read as the value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Child" element.
 *
 */
public final class ChildElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Child";
	
	private ChildElement(String value) {
		super(value);
	}
	
	public static ChildElement createInstance(String value) {
		return value != null ?
				new ChildElement(value) : null;
	}
	
	/**
	 * An empty Child tag yields "", and a non-text first child fails the String cast with
	 * ClassCastException.
	 */
	public static ChildElement createInstance(Element element) {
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
