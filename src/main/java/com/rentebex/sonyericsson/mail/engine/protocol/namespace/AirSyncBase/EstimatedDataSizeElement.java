package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * EstimatedDataSize - Specifies the size in bytes of an attachment.
 * EAS_12_0 (12.0)
 *
 */
public final class EstimatedDataSizeElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "EstimatedDataSize";

	private EstimatedDataSizeElement(int estimatedDataSize) {
		super(estimatedDataSize);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param estimatedDataSize - the size in bytes of the attachment
	 * @return a new created element.
	 */
	public static EstimatedDataSizeElement createInstance(String estimatedDataSize) {
		// Stays null for null input and for text that is not a decimal int, such as "12a" or
		// "3000000000" (beyond int range). The bad value is only logged. A negative value such as
		// "-5" is accepted as is.
		EstimatedDataSizeElement estimatedDataSizeIntElement = null;
		try {
			if (estimatedDataSize != null) {
				estimatedDataSizeIntElement = new EstimatedDataSizeElement(Integer
						.parseInt(estimatedDataSize));
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid EstimatedDataSize: " + estimatedDataSize);
		}
		return estimatedDataSizeIntElement;
	}

	public static EstimatedDataSizeElement createInstance(Element root) {
		// An empty tag gives "", which fails parseInt. A parsed empty EstimatedDataSize therefore
		// yields null rather than zero.
		String estimatedDataSize = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(estimatedDataSize);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace namespace, Namespace[] namespaceBuf, EASVersion version, BaseElement request) {
		// Servers below EAS 12.0 never receive this tag: the buffer is returned unchanged.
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
