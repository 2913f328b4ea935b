package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * IsInline - Specifies if the attachment is a regular attachment or an
 * attachment that is displayed in the body of the e-mail message.
 *
 *
 */
public final class IsInlineElement extends BooleanElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "IsInline";

	public IsInlineElement(boolean isInline) {
		super(isInline);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param isInline - a <code>true</code> value specifies that the attachment is displayed inline.
	 * @return a new created element.
	 */
	public static IsInlineElement createInstance(String isInline) {
		IsInlineElement isInlineElement = null;
		try {
			if (isInline != null) {
				// Any nonzero integer counts as true: "1" and "2" give true, and "0" gives false.
				// Text such as "true" fails parseInt, so the result is null.
				isInlineElement = new IsInlineElement(Integer.parseInt(isInline) != 0);
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid IsInline: " + isInline);
		}
		return isInlineElement;
	}

	public static IsInlineElement createInstance(Element root) {
		// An empty tag gives "", which fails to parse. The result is then null, not false, so
		// callers must treat null as "not stated".
		String isInline = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(isInline);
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
