package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.LongIdElement;

/**
 * @brief Represents the request to a meeting.
 *
 * <p>
 * The Request element is a container for the individual requests to meetings
 * made in the MeetingResponse request XML
 * <p>
 * The Request element conveys a user's response to a meeting request. It
 * holds the UserResponse, CollectionId and RequestId elements, and optionally
 * the LongId and InstanceId elements.
 *
 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.UserResponseElement
 */
public final class RequestElement extends ContainerElement implements TargetNamespace {

	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "Request";
	/**
	 * Fields mirror the children. The last two may be null when the three-argument constructor is
	 * used.
	 */
	public final UserResponseElement mUserResponse;
	public final CollectionIdElement mCollectionId;
	public final RequestIdElement mRequestId;
	/**
	 * LongId is taken from the Search namespace, not MeetingResponse.
	 */
	public final LongIdElement mLongId;
	public final InstanceIdElement mInstanceId;

	/**
	 * @brief Construct a Request instance that includes field data.
	 *
	 * @param response The UserResponse element.
	 * @param colid The CollectionId element.
	 * @param request The ID provided by the client to correlate the request
	 * with its result.
	 * @param longId The LongId element.
	 * @param instanceId The InstanceId element.
	 */
	public RequestElement(UserResponseElement response,
			CollectionIdElement colid, RequestIdElement request,
			LongIdElement longId, InstanceIdElement instanceId) {
		super();
		this.mUserResponse = response;
		// Children are added in the fixed order UserResponse, CollectionId, ReqId, LongId,
		// InstanceId. Reordering these calls changes the order the children are held in.
		addChild(response);
		this.mCollectionId = colid;
		addChild(colid);
		this.mRequestId = request;
		addChild(request);
		this.mLongId = longId;
		addChild(longId);
		this.mInstanceId = instanceId;
		addChild(instanceId);
	}

	/**
	 * @brief Construct a Request instance without LongId and InstanceId.
	 *
	 * @param response The UserResponse element.
	 * @param colid The CollectionId element.
	 * @param request The ID provided by the client to correlate the request
	 * with its result.
	 */
	public RequestElement(UserResponseElement response,
			CollectionIdElement colid, RequestIdElement request) {
		// Passing null for LongId and InstanceId leaves both fields null.
		this(response, colid, request, null, null);
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
