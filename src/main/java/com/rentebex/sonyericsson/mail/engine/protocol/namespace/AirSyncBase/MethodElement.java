/*
 * Maps the numeric Method code from a parsed element or a string onto one of six shared constants,
 * and writes that element only for protocol versions 12.0 and later. The private constructor means
 * these constants are the only instances, so createInstance hands back one of them rather than
 * building a new object. Anything outside codes 1 to 6, or any text that is not a number, is
 * logged and yields null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Method - Specifies how an attachment is returned to the client.
 * EAS_12_0
 *
 */
public final class MethodElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Method";

	/**
	 * Each code from 1 to 6 has exactly one constant, and createInstance returns that same object
	 * whenever the code is parsed.
	 */
	public static final MethodElement REGULAR_ATTACHMENT = new MethodElement(1, "The attachment is a regular attachment. This is the most common value.");
	/**
	 * Codes 2 to 4 are still accepted when parsing and map to these placeholders instead of being
	 * rejected.
	 */
	public static final MethodElement RESERVED_1 = new MethodElement(2, "Do not use.");
	public static final MethodElement RESERVED_2 = new MethodElement(3, "Do not use.");
	public static final MethodElement RESERVED_3 = new MethodElement(4, "Do not use.");
	public static final MethodElement ATTACH_EMBEDDED_MSG = new MethodElement(5, "Indicates that the attachment is an e-mail message, and the attachment file has an .eml extension.");
	public static final MethodElement ATTACH_OLE = new MethodElement(6, "Indicates that the attachment is an embedded OLE object, such as an inline image.");

	private MethodElement(int value, String description) {
		super(value, description);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param value - the numeric code of how the attachment is returned.
	 * @return a new created element.
	 */
	public static MethodElement createInstance(String value) {
		MethodElement method = null;
		try {
			if (value != null) {
				// parseInt throws on empty or non-numeric text, so "" or "abc" goes straight to
				// the catch block.
				int v = Integer.parseInt(value);
				switch (v) {
				case 1:
					method = REGULAR_ATTACHMENT;
					break;
				case 2:
					method = RESERVED_1;
					break;
				case 3:
					method = RESERVED_2;
					break;
				case 4:
					method = RESERVED_3;
					break;
				case 5:
					method = ATTACH_EMBEDDED_MSG;
					break;
				case 6:
					method = ATTACH_OLE;
					break;
				// Codes outside 1 to 6 take the same error path as bad text, so "7" logs "Invalid
				// Method: 7" and returns null.
				default:
					throw new NumberFormatException();
				}
			}
		} catch (NumberFormatException e) {
			// The exception is logged and swallowed, leaving method as null for the caller.
			System.err.println("Invalid Method: " + value);
		}
		return method;
	}

	public static MethodElement createInstance(Element root) {
		// An element with no children becomes "", which fails parsing and returns null. The cast
		// assumes the first child is text.
		String value = root.getChildCount() > 0 ? (String) root.getChild(0) : "";
		return createInstance(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// For versions below 12.0 nothing is appended and the buffer is returned as it was passed
		// in.
		if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
			return super.makeupRequestXML(sb, namespace, namespaceBuf, version, request);
		}
		return sb;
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
