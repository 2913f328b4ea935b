/*
 * Builds the byte range text of a fetch request from two ints.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/**
 * The byte range of a document library fetch, written as "start-end", e.g. "0-99".
 */
public final class RangeElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Range";

	public RangeElement(int start, int end) {
		// start + "-" is evaluated first and is already a String, so end is appended as text:
		// (100, 199) gives "100-199". The ints are written as given.
		super(start + "-" + end);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
