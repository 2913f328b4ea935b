/*
 * Holds the text of a Certificate response element as a string value, under the ResolveRecipients
 * target namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CertificateElement extends StringElement 
									  implements TargetNamespace {
	public static final String ELEMENT_TAG = "Certificate";
	public static CertificateElement createInstance(Element element) {
		// Takes the first child as the text, and that child must be a text node for the String
		// cast to succeed. An element with no children gives an empty string rather than null.
		return new CertificateElement(element.getChildCount()>0? (String)element.getChild(0): "");
	}
	
	CertificateElement(String certificate) {
		super(certificate);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
