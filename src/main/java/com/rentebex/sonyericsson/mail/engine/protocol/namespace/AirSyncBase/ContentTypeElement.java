package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * ContentType - Specifies the MIME type of a file attachment.
 * EAS_12_0 (12.0)
 *
 */
public final class ContentTypeElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "ContentType";

	private ContentTypeElement(String contentType) {
		super(contentType);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param contentType - the MIME type of the attachment.
	 * @return a new created element.
	 */
	public static ContentTypeElement createInstance(String contentType) {
		// A null value gives no element, so an optional MIME type can be passed straight through.
		// An empty string still gives an element.
		return contentType != null ? new ContentTypeElement(contentType) : null;
	}

	public static ContentTypeElement createInstance(Element root) {
		// The first child must be text, because it is cast to String. An empty tag becomes the
		// empty string and still yields an element rather than null.
		String contentType = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(contentType);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// Below EAS 12.0 nothing is written and the buffer is returned unchanged, so the tag is
		// dropped from older requests.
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
