package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/**
 * @brief The CollectionId element.
 * <p>
 * CollectionId is the server ID of the folder that holds the attendee's
 * meeting request.
 */
public final class CollectionIdElement extends StringElement implements TargetNamespace {

	/**
	 * The hiding warning is suppressed because this constant hides an inherited field of the same
	 * name.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "CollectionId";

	/**
	 * @brief Construct an instance with a collection id.
	 *
	 * @param collectionId
	 *            The collect id string value.
	 */
	public CollectionIdElement(String collectionId) {
		// The value is passed on as given, with no null check, unlike the InstanceId and UserName
		// factories.
		super(collectionId);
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
