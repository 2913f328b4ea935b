package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * ContentLocation - Specifies the content location.
 *
 */
public final class ContentLocationElement extends StringElement implements TargetNamespace {
	/**
	 * Does not override the version check in a way that loosens it: the element is written only at
	 * EAS 12.0 and above, as with the other attachment fields.
	 */
	public static final String ELEMENT_TAG = "ContentLocation";

	private ContentLocationElement(String contentLocation) {
		super(contentLocation);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param contentLocation - the URI of the content.
	 * @return a new created element.
	 */
	public static ContentLocationElement createInstance(String contentLocation) {
		// A null value gives no element at all, so a caller can pass an optional value straight
		// through. An empty string still gives an element.
		return contentLocation != null ? new ContentLocationElement(contentLocation) : null;
	}

	public static ContentLocationElement createInstance(Element root) {
		// The first child must be text, because it is cast to String. With no children the value
		// becomes the empty string, so an empty tag still yields an element, never null.
		String contentLocation = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(contentLocation);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// Below EAS 12.0 the tag is left out: the buffer comes back unchanged.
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
