/*
 * Wraps the integer CertificateCount value read from a ResolveRecipients response element, parsing
 * its text content into an int.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CertificateCountElement extends IntegerElement
								 		  implements TargetNamespace {
	public static final String ELEMENT_TAG = "CertificateCount";
	
	/**
	 * Returns null for null text and for text that Integer.parseInt rejects, after printing that
	 * text to standard error. For example, "3" gives a count of 3 and "abc" gives null.
	 */
	private static CertificateCountElement createInstance(String str) {
		if (str==null) return null;
		try {
			return new CertificateCountElement(Integer.parseInt(str));
		} catch (NumberFormatException e) {
			System.err.println("Invalid MinDevicePasswordLength: " + str);
			return null;
		}
	}
	public static CertificateCountElement createInstance(Element element) {
		// A childless element becomes "", which fails parsing and so yields null.
		return createInstance((element.getChildCount()>0? (String)element.getChild(0) : ""));
	}
	
	public CertificateCountElement(int count) {
		super(count);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
