package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * @brief The ID provided by the client to correlate the input request with
 *        its result.
 *
 * <p>
 * The element is written as ReqId.
 */
public final class RequestIdElement extends StringElement implements TargetNamespace {

	/**
	 * The written tag is ReqId even though the class is named RequestId; responses are matched on
	 * this tag.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "ReqId";

	/**
	 * @brief Construct an instance that represents the value of RequestId.
	 *
	 * @param reqId
	 *            The RequestId string value.
	 */
	public RequestIdElement(String reqId) {
		super(reqId);
	}

	/**
	 * @brief Create a RequestIdElement instance from a content with XML format.
	 *
	 * @param xml The request XML.
	 * @return RequestId The request ID instance.
	 */
	public static RequestIdElement createInstance(Element xml) {
		// This never returns null: an empty ReqId becomes an empty id, so correlating by id must
		// allow empty values.
		return new RequestIdElement(xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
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
