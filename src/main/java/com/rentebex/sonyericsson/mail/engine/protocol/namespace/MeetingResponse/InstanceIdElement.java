package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * @brief Identifies the instance of the meeting that the client is responding
 *        to in a recurring meeting.
 * <p>
 * In the request, the InstanceId element is written for EAS 14.1 or later. If
 * specified for earlier version, it will be ignored.
 */
public final class InstanceIdElement extends StringElement implements TargetNamespace {

	/**
	 * The hiding warning is suppressed because this constant hides an inherited field of the same
	 * name.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "InstanceId";

	/**
	 * @brief Construct an instance that includes field data.
	 *
	 * @param instanceId
	 *            The InstanceId string value.
	 */
	private InstanceIdElement(String instanceId) {
		// The private constructor routes all creation through the factories, so a null id never
		// becomes an instance.
		super(instanceId);
	}

	/**
	 * @brief Create an InstanceId instance from a string value.
	 *
	 * @param instanceId
	 *            The instance id string value.
	 * @return InstanceIdElement The InstanceIdElement instance. null when value
	 *         is null.
	 */
	public static InstanceIdElement createInstance(String instanceId) {
		// Null in gives null out, so a caller can pass an optional id straight into a Request.
		return instanceId != null ? new InstanceIdElement(instanceId) : null;
	}

	/**
	 *
	 * @param xml
	 *            The InstanceId element.
	 * @return InstanceId The InstanceId value.
	 */
	public static InstanceIdElement createInstance(Element xml) {
		// This path never returns null: an element without content yields an empty instance id.
		return createInstance(xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	/**
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement#makeupRequestXML(java.lang.StringBuffer,
	 * com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace, com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace[],
	 * com.rentebex.sonyericsson.mail.engine.protocol.EASVersion, com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement)
	 *
	 * Explicit it here is because only occur in EAS 14.1 or above version, but
	 * the InstanceId instance can be created under any version.
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml,
			Namespace parentNamespace, Namespace[] namespaces,
			EASVersion easVersion, BaseElement previousElement) {
		// Below 14.1 this writes nothing and returns the buffer unchanged, so a Request may carry
		// an InstanceId whatever version is negotiated.
		return easVersion.compareTo(EASVersion.EAS_14_1) >= 0 ? super.makeupRequestXML(xml, parentNamespace, namespaces, easVersion, previousElement) : xml;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
