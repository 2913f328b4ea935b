package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <tt>Preview</tt> - The maximum number of bytes to return for the body data.
 * EAS 14.0
 *
 */
public final class PreviewIntElement extends IntegerElement implements TargetNamespace {
	/**
	 * Shares its tag name with PreviewStrElement, so the tag alone does not tell which of the two
	 * applies.
	 */
	public static final String ELEMENT_TAG = "Preview";

	public PreviewIntElement(int preview) {
		super(preview);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param preview - the maximum number of bytes to return for the body data.
	 * @return a new created element.
	 */
	public static PreviewIntElement createInstance(String preview) {
		// The string form neither caps nor filters: "1000" gives 1000 and "-1" gives -1. Only the
		// Integer overload limits the range.
		PreviewIntElement previewElement = null;
		try {
			if (preview != null) {
				previewElement = new PreviewIntElement(Integer
						.parseInt(preview));
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid value: " + preview);
		}
		return previewElement;
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code> or negative, it is excluded from tag.
	 *
	 * @param preview - the maximum number of bytes to return for the body data, capped at 255.
	 * @return a new created element.
	 */
	public static PreviewIntElement createInstance(Integer preview) {
		PreviewIntElement previewElement = null;
		// A negative value gives no element. Larger values are capped: 1000 becomes 255, while 100
		// stays 100. Zero is kept.
		if (preview != null && preview.intValue()>=0) {
			previewElement = new PreviewIntElement(Math.min(preview.intValue(), 255));
		}
		return previewElement;
	}

	public static PreviewIntElement createInstance(Element root) {
		// An empty tag gives "", which fails parseInt. A parsed empty Preview therefore yields
		// null.
		String body = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(body);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// This is gated on 14.0, not 12.0 like most siblings. Earlier versions get nothing
		// appended.
		if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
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
