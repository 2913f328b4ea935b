/*
 * Holds the text of a MiniCertificate response element, which CertificatesElement collects into an
 * array.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MiniCertificateElement extends StringElement 
									     implements TargetNamespace {
	public static final String ELEMENT_TAG = "MiniCertificate";
	public static MiniCertificateElement createInstance(Element element) {
		// An element with no children becomes an empty string. The first child must be a text node
		// for the String cast to succeed.
		return new MiniCertificateElement(element.getChildCount()>0? (String)element.getChild(0): "");
	}
	
	MiniCertificateElement(String mini_certificate) {
		super(mini_certificate);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
