package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Minutes the server waits before answering a Sync; in a response, the limit it accepts.
 */
public final class WaitElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Wait";

	private WaitElement(int value) {
		super(value);
	}

	/**
	 * Null or non-numeric text gives null.
	 */
	public static WaitElement createInstance(String value) {
		if (value != null) {
			try {
				return new WaitElement(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				System.err.println("Invalid Wait: " + value);
			}
		}
		return null;
	}

	public static WaitElement createInstance(Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
