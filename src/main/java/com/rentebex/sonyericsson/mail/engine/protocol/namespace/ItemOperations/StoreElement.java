/*
 * Names the store an ItemOperations fetch reads from, as one of two shared values.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/**
 * The store an item is fetched from.
 */
public final class StoreElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Store";

	public static final StoreElement MAILBOX = new StoreElement("Mailbox");
	public static final StoreElement DOCUMENT_LIBRARY = new StoreElement("DocumentLibrary");

	/**
	 * Private, and nothing else in the class builds one, so MAILBOX and DOCUMENT_LIBRARY are the
	 * only instances and can be compared with ==.
	 */
	private StoreElement(String value) {
		super(value);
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
