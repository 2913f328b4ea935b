/*
 * Wraps a caller-built array of property elements as the children of a Supported container in the
 * AirSync namespace; the class keeps no fields of its own.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The properties the client synchronizes, sent with an initial synchronization of Contacts.
 */
public final class SupportedElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Supported";

	public SupportedElement(BaseElement[] properties) {
		// The array is handed to addChild as given, so the caller decides which properties appear
		// and in what order.
		addChild(properties);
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
