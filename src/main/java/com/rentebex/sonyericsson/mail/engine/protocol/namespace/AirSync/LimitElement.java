/*
 * Integer Limit element parsed from its text content. With no version check of its own, its
 * request output follows IntegerElement for every protocol version.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LimitElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Limit";
	
	private LimitElement(int value) {
		super(value);
	}

	public static LimitElement createInstance(String value) {
		if (value != null) {
			try {
				// Text that is not an int is logged and null is returned; zero and negative values
				// pass through.
				return new LimitElement(Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid Limit: " + value);
			}
		}
		return null;
	}

	public static LimitElement createInstance(Element xmlElement) {
		// An empty tag becomes "", which fails parsing and yields null.
		return createInstance((xmlElement.getChildCount() > 0) ? (String)xmlElement.getChild(0) : "");
	}
	
	// - - - Overridden methods - - -

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
}
