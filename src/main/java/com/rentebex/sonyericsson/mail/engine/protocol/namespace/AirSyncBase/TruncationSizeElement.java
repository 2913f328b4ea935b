/*
 * Holds a non-negative TruncationSize built from an Integer, a string, or a parsed element. The
 * string and element factories parse the text and then call the Integer factory, so every path
 * applies the same non-negative check. The element is written only for protocol versions 12.0 and
 * later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * TruncationSize - Specifies the maximum size of returned item, in bytes.
 *
 */
public final class TruncationSizeElement extends IntegerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "TruncationSize";

	private TruncationSizeElement(int truncationSize) {
		super(truncationSize);
	}

	public static TruncationSizeElement createInstance(Integer truncationSize) {
		TruncationSizeElement truncationSizeElement = null;
		// Zero is accepted. A null or negative value such as -1 gives null without any log
		// message.
		if (truncationSize != null && truncationSize.intValue()>=0) {
			truncationSizeElement = new TruncationSizeElement(Math.min(truncationSize.intValue(), Integer.MAX_VALUE));
		}
		return truncationSizeElement;
	}

	public static TruncationSizeElement createInstance(String truncationSize) {
		TruncationSizeElement truncationSizeElement = null;
		try {
			if (truncationSize != null) {
				// "-5" parses, but the Integer factory rejects it and returns null without
				// logging. "abc" throws, is logged, and also returns null.
				truncationSizeElement = createInstance(Integer.valueOf(Integer.parseInt(truncationSize)));
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid TruncationSize: " + truncationSize);
		}
		return truncationSizeElement;
	}

	public static TruncationSizeElement createInstance(Element root) {
		// An element with no children becomes "", which fails parsing and returns null after
		// logging.
		String truncationSize = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(truncationSize);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// For versions below 12.0 nothing is appended and the same buffer is returned.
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
