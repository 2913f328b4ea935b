package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Preview - Contains the preview text of the body data.
 * EAS 14.0
 *
 */
public final class PreviewStrElement extends StringElement implements TargetNamespace {
	/**
	 * Same tag name as PreviewIntElement. This class carries the preview text rather than a byte
	 * count.
	 */
	public static final String ELEMENT_TAG = "Preview";

	private PreviewStrElement(String preview) {
		super(preview);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param preview - the preview text of the body data.
	 * @return a new created element.
	 */
	public static PreviewStrElement createInstance(String preview) {
		// A null value gives no element. An empty string still gives one.
		return preview != null ? new PreviewStrElement(preview) : null;
	}

	public static PreviewStrElement createInstance(Element root) {
		// An empty tag yields an element with empty text, not null. The first child must be text,
		// because it is cast to String.
		String body = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(body);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// Written only at EAS 14.0 and above. Older versions get the buffer back unchanged.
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
