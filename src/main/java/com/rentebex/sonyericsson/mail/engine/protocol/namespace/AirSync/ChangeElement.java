/*
 * Models the AirSync Change command, which names an existing item by its server id and carries its
 * updated application data. Requests are built through the string factory, which requires both
 * values and leaves Status and Class null. Responses are parsed from a kdom Element, where each
 * known child is optional.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ChangeElement extends ContainerElement
		implements TargetNamespace {
	static final String ELEMENT_TAG = "Change";

	public static ChangeElement createInstance(String serverId_, ApplicationDataElement applicationData) {
		ServerIdElement serverId = ServerIdElement.createInstance(serverId_);

		// Returns null with a logged message when ServerIdElement produces no element or the
		// application data is null, so callers must check the result.
		if (serverId == null || applicationData == null) {
			//Required
			System.err.println(String.format("Required: ServerId[%s], ApplicationData[%s]", serverId_, applicationData));
			return null;
		}
		
		return new ChangeElement(serverId, applicationData, null, null);
	}

	public final ServerIdElement mServerId;
	public final ApplicationDataElement mApplicationData;
	public final StatusElement mStatus;
	public final ClassElement mClass;

	private ChangeElement(ServerIdElement serverId, ApplicationDataElement applicationData, 
			StatusElement status, ClassElement klass) {
		mClass = klass;
		addChild(mClass);
		
		mServerId = serverId;
		addChild(mServerId);
		
		mApplicationData = applicationData;
		addChild(mApplicationData);
		
		mStatus = status;
		addChild(mStatus);
	}

	public static ChangeElement createInstance(Element element) {
		ServerIdElement serverId = null;
		ApplicationDataElement applicationData = null;
		StatusElement status = null;
		ClassElement klass = null;

		// Unrecognised tags are ignored and a repeated tag overwrites the earlier one; a ClientId
		// child is not read here.
		for (int i = 0, count = element.getChildCount(); i < count; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("ServerId")) {
				serverId = ServerIdElement.createInstance(child);
			} else if (child_tag.equals("ApplicationData")) {
				applicationData = ApplicationDataElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals(ClassElement.ELEMENT_TAG)) {
				klass = ClassElement.createInstance(child);
			}
		}
		return new ChangeElement(serverId, applicationData, status, klass);
	}

	public StatusElement getStatus() {
		// A missing Status is reported as success.
		return (mStatus != null) ? mStatus : StatusElement.SUCCESS;
	}
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
