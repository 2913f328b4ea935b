package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * @brief The namespace of MeetingResponse for all child elements of MeetingResponse.
 */
interface TargetNamespace {
	/**
	 * The Namespace for the elements under the MeetingResponse element.
	 */
	public final static Namespace TARGET_NAMESPACE = Namespace.MEETING_RESPONSE;
}
