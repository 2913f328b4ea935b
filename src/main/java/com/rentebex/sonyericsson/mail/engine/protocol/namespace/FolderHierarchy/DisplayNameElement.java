/*
 * Holds a folder display name as text in the FolderHierarchy namespace, made from a string or from
 * a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement extends StringElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "DisplayName";

	public DisplayNameElement(String content) {
		super(content);
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	public static DisplayNameElement createInstance(Element element) {
		// Never returns null: an empty tag gives "", so AddElement's "Untitled" default applies
		// only when the tag is absent; the first child must be a String.
		return new DisplayNameElement(
				element.getChildCount() > 0 ? (String)element.getChild(0) : ""
		);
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
