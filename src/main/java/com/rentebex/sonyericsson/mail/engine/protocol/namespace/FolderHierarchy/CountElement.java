/*
 * Wraps an integer Count of the FolderHierarchy namespace, created from an int or parsed from a
 * kXML element, with unparseable text turning into null plus a message on standard error.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CountElement extends IntegerElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "Count";

	public CountElement(int content) {
		super(content);
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	private static CountElement createInstance(String count) {
		try {
			// "5" gives Count 5; "", "five" or " 5" with a leading space make parseInt throw, so
			// the catch prints and null is returned.
			return (count != null) ? new CountElement(Integer.parseInt(count)) : (CountElement) null;
		} catch (NumberFormatException e) {
			System.err.println("Invalid Count: " + count);
		}
		return null;
	}

	public static CountElement createInstance(Element element) {
		// An empty Count tag passes "" and therefore ends as null.
		return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
	}

	////////////////////////////////////////////////////////////////////////////
	// Implement the interface methods:
	//    - tagName();
	//	  - targetNamespace();
	////////////////////////////////////////////////////////////////////////////
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
