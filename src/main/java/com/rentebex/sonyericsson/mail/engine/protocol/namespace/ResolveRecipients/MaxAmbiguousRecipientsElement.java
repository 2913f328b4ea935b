/*
 * Integer request option MaxAmbiguousRecipients, built only from an int and written under the
 * ResolveRecipients target namespace with no version check of its own.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class MaxAmbiguousRecipientsElement extends IntegerElement
								 implements TargetNamespace {
	public static final String ELEMENT_TAG = "MaxAmbiguousRecipients";
	public MaxAmbiguousRecipientsElement(int count) {
		super(count);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
