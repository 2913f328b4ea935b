package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Truncated - Specifies that the body of the item has been truncated.
 *
 */
public final class TruncatedElement extends EmptyElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Truncated";

	private TruncatedElement() {
		super();
	}

	/**
	 * If the parameter is <code>null</code>, zero or not a number, no element is created.
	 *
	 * @return a new created element.
	 */
	private static TruncatedElement createInstance(String trancated) {
		// The presence of the element is what means "truncated". So null, "0" and unparsable text
		// all yield null, and any nonzero integer yields an element.
		TruncatedElement trancatedElement = null;
		try {
			if (trancated != null && (Integer.parseInt(trancated) != 0)) {
				trancatedElement = new TruncatedElement();
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid Truncated: (default Not Truncated)" + trancated);
		}
		return trancatedElement;
	}

	/**
	 * True gives a new empty element and false gives null, matching the string form.
	 */
	public static TruncatedElement createInstance(boolean trancated) {
		TruncatedElement trancatedElement = null;
		if (trancated)
			trancatedElement = new TruncatedElement();

		return trancatedElement;
	}

	public static TruncatedElement createInstance(Element root) {
		// An empty tag gives "", which fails parseInt. A bare Truncated tag therefore parses to
		// null, the same as "not truncated".
		String truncated = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(truncated);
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
