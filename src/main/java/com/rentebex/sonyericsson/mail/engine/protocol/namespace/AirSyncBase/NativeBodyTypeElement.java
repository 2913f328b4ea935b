package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <tt>NativeBodyType</tt> - the type of MIME the e-mail message uses in the body of the message.
 * EAS_12_0
 *
 */
public final class NativeBodyTypeElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "NativeBodyType";
	/**
	 * Parsed values 1 to 3 return these shared constants rather than new instances, so they can be
	 * compared by identity.
	 */
	public static final NativeBodyTypeElement PLAIN_TEXT = new NativeBodyTypeElement(1, "Plain text");
	public static final NativeBodyTypeElement HTML = new NativeBodyTypeElement(2, "HTML");
	public static final NativeBodyTypeElement RTF = new NativeBodyTypeElement(3, "RTF");

	private NativeBodyTypeElement(int value, String description) {
		super(value, description);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param value - the type of MIME the e-mail message uses in the body of the message.
	 * @return a new created element.
	 */
	public static NativeBodyTypeElement createInstance(String value) {
		NativeBodyTypeElement bodyType = null;
		try {
			if (value != null) {
				int v = Integer.parseInt(value);
				// A value outside 1..3, such as "0" or "4", takes the same path as unparsable
				// text: it is logged and the result is null.
				switch (v) {
				case 1:
					bodyType = PLAIN_TEXT;
					break;
				case 2:
					bodyType = HTML;
					break;
				case 3:
					bodyType = RTF;
					break;
				default:
					throw new NumberFormatException();
				}
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid NativeBodyType: " + value);
		}
		return bodyType;
	}

	public static NativeBodyTypeElement createInstance(Element root) {
		// An empty tag gives "", which fails parseInt. The result is therefore null, not a default
		// body type.
		String value = root.getChildCount() > 0 ? (String) root.getChild(0) : "";
		return createInstance(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// The tag is sent only at EAS 12.0 and above. For older versions the buffer comes back as
		// it was.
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
