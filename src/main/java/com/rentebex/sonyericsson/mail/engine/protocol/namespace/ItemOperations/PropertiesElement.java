/*
 * Parses the Properties element of a fetch result by reusing the Email parsing of
 * ApplicationDataElement: createInstance hands the whole element to
 * EmailProperties.createInstance, and the constructor picks the body, attachments and native body
 * type out of the result.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The properties of a fetched mail item: its Email fields, and its AirSyncBase body, attachments
 * and native body type.
 */
public final class PropertiesElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Properties";

	public final ApplicationDataElement.EmailProperties mEmailProperties;
	public final AttachmentsElement mAttachments;
	public final BodyElement mBody;
	public final NativeBodyTypeElement mNativeBodyType;

	/**
	 * Only attachments, body and native body type are added as children, in that order; the Email
	 * fields are reachable through mEmailProperties alone. The three fields are the very objects
	 * held by email.
	 */
	private PropertiesElement(ApplicationDataElement.EmailProperties email) {
		mEmailProperties = email;
		mAttachments = email.mNewAttachments;
		addChild(mAttachments);
		mBody = email.mNewBody;
		addChild(mBody);
		mNativeBodyType = email.mNativeBodyType;
		addChild(mNativeBodyType);
	}

	public static PropertiesElement createInstance(Element element) {
		return new PropertiesElement(ApplicationDataElement.EmailProperties.createInstance(element));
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
