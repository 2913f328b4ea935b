/*
 * Integer request option MaxCertificates, which can be built from an int or from its decimal text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class MaxCertificatesElement extends IntegerElement
								 implements TargetNamespace {
	public static final String ELEMENT_TAG = "MaxCertificates";
	public MaxCertificatesElement(int count) {
		super(count);
	}
	public MaxCertificatesElement(String str) {
		// No null or format check is made here: Integer.parseInt throws NumberFormatException for
		// null or non-numeric text. For example, "5" works but "five" throws.
		this(Integer.parseInt(str));
	}

	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
