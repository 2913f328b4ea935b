/*
 * Holds the DisplayName text of a resolved recipient as a string value, under the
 * ResolveRecipients target namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement extends StringElement
									  implements TargetNamespace {
	public static final String ELEMENT_TAG = "DisplayName";
	public static DisplayNameElement createInstance(Element element) {
		// An element without children becomes an empty display name instead of null. The first
		// child must be a text node for the String cast to succeed.
		return new DisplayNameElement(element.getChildCount()>0? (String)element.getChild(0) : "");
	}
	
	public DisplayNameElement(String display_name) {
		super(display_name);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
