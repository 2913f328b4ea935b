package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * DisplayName - Specifies the fileName of an attachment.
 * EAS_12_0 (12.0)
 *
 */
public final class DisplayNameElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "DisplayName";

	private DisplayNameElement(String displayName) {
		super(displayName);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param displayName - the file name of the attachment.
	 * @return a new created element.
	 */
	public static DisplayNameElement createInstance(String displayName) {
		// A null value gives no element, so an optional file name can be passed straight through.
		// An empty string still gives an element.
		return displayName != null ? new DisplayNameElement(displayName) : null;
	}

	public static DisplayNameElement createInstance(Element root) {
		// The first child must be text, because it is cast to String. An empty tag yields an
		// element holding the empty string, never null.
		String displayName = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(displayName);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// Below EAS 12.0 the tag is omitted: the buffer comes back unchanged.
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
