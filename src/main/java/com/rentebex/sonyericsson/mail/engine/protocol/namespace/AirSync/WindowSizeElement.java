/*
 * Wraps a window size as an integer element in the AirSync namespace. It is built from code only,
 * through createInstance(int), with no parser for a received element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The most changes the server sends in one Sync response.
 */
public final class WindowSizeElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "WindowSize";

	private WindowSizeElement(int value) {
		super(value);
	}

	/**
	 * The value is stored unchecked, so zero or negative numbers pass through as given.
	 */
	public static WindowSizeElement createInstance(int value) {
		return new WindowSizeElement(value);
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
