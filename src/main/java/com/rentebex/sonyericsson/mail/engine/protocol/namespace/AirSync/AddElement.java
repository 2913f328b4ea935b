/*
 * Models the AirSync Add command, which carries one new item with its client-side id and
 * application data, either built by the client for a request or parsed from a server response
 * element. The string-based factories check for the required ClientId and ApplicationData and
 * leave ServerId and Status null. The Element-based factory copies whichever known children are
 * present without checking them. Every field is final and is registered as a child in the
 * constructor, so an instance is fixed once built.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AddElement extends ContainerElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "Add";

	public static AddElement createInstance(String clientId_, ApplicationDataElement applicationData) {
		// Passes a null class, which ClassElement.createInstance turns into a null ClassElement
		// without logging anything.
		return createInstance(null, clientId_, applicationData);
	}
	public static AddElement createInstance(String klass_, String clientId_, ApplicationDataElement applicationData) {
		ClassElement klass = ClassElement.createInstance(klass_);
		ClientIdElement clientId = ClientIdElement.createInstance(clientId_);

		// A null klass_ is allowed; only a missing ClientId or ApplicationData makes the factory
		// print both values and return null, so callers must check the result.
		if (clientId == null || applicationData == null) {
			//Required
			System.err.println(String.format("Required: ClientId[%s], ApplicationData[%s]", clientId_, applicationData));
			return null;
		}
		return new AddElement(null, clientId, applicationData, null, klass);
	}

	public final ClientIdElement mClientId;
	public final ServerIdElement mServerId;
	public final ApplicationDataElement mApplicationData;
	public final StatusElement mStatus;
	public final ClassElement mClass;
	
	private AddElement(ServerIdElement serverId, ClientIdElement clientId, ApplicationDataElement applicationData, 
			StatusElement status, ClassElement klass) {
		mServerId = serverId;
		addChild(mServerId);

		mClass = klass;
		addChild(mClass);
		
		mClientId = clientId;
		addChild(mClientId);
		
		mApplicationData = applicationData;
		addChild(mApplicationData);
		
		mStatus = status;
		addChild(mStatus);
	}

	public static AddElement createInstance(Element element) {
		ServerIdElement serverId = null;
		ClientIdElement clientId = null;
		ApplicationDataElement applicationData = null;
		StatusElement status = null;
		ClassElement klass = null;

		// Unknown child tags are skipped, and if a tag repeats, the last occurrence wins because
		// each match overwrites the local variable.
		for (int i = 0, count = element.getChildCount(); i < count; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("ServerId")) {
				serverId = ServerIdElement.createInstance(child);
			} else if (child_tag.equals(ClientIdElement.ELEMENT_TAG)) {
				clientId = ClientIdElement.createInstance(child);
			} else if (child_tag.equals("ApplicationData")) {
				applicationData = ApplicationDataElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals(ClassElement.ELEMENT_TAG)) {
				klass = ClassElement.createInstance(child);
			}
		}
		return new AddElement(serverId, clientId, applicationData, status, klass);
	}

	public EASAttachmentInfo[] getAttachmentInfos() {
		// Attachments directly under ApplicationData take precedence; those nested in its Email
		// child are used only when the direct list is null.
		if (mApplicationData != null) {
			if (mApplicationData.mAttachments != null)
				return mApplicationData.mAttachments.getAttachmentInfos();
			if (mApplicationData.mEmail != null && mApplicationData.mEmail.mAttachments != null)
				return mApplicationData.mEmail.mAttachments.getAttachmentInfos();
		}
		return null;
	}
	public StatusElement getStatus() {
		// A response without a Status child counts as success.
		return (mStatus != null) ? mStatus : StatusElement.SUCCESS;
	}
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
