/*
 * Reads a numeric Status code from a parsed element and writes it only for protocol versions 14.1
 * and later. From outside the class, an instance comes either from the public constructor or from
 * the Element factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <tt>Status</tt> - A numeric status code.
 * EAS 14.1
 *
 */
public final class StatusElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Status";

	public StatusElement(int status) {
		super(status);
	}

	/**
	 * Private, so callers outside the class go through the Element overload. Text that is not a
	 * number is logged and gives null.
	 */
	private static StatusElement createInstance(String status) {
		StatusElement statusElement = null;
		try {
			if (status != null) {
				statusElement = new StatusElement(Integer
						.parseInt(status));
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid value: " + status);
		}
		return statusElement;
	}

	public static StatusElement createInstance (Element root) {
		// An element with no children becomes "", which fails parsing, is logged, and yields null.
		String status = root.getChildCount() > 0 ? (String) root.getChild(0) : "";
		return createInstance(status);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace,
			Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// For a version below 14.1 the buffer is returned unchanged, so the element is left out of
		// the request.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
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
