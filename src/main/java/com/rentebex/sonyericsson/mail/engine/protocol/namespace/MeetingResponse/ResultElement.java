package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * @brief The result of a response to a meeting request.
 * <p>
 * The subelements of XML element MeetingResponse. It specifies the result of a
 * response to a meeting request. A MeetingResponse response can include more
 * than one Result element.
 *
 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.StatusElement
 */
public final class ResultElement extends ContainerElement implements TargetNamespace {

	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "Result";
	/**
	 * Any field stays null when its child is absent from the Result, so callers must check each
	 * one.
	 */
	public final StatusElement mStatus;
	public final RequestIdElement mRequestId;
	public final CalendarIdElement mCalendarId;

	/**
	 * @brief Construct an instance that include field data.
	 *
	 * @param meetingResponse The Status element.
	 * @param requestId The RequestId element.
	 * @param calendarId The CalendarId element.
	 */
	private ResultElement(StatusElement meetingResponse,
			RequestIdElement requestId, CalendarIdElement calendarId) {
		super();
		this.mStatus = meetingResponse;
		addChild(meetingResponse);
		this.mRequestId = requestId;
		addChild(requestId);
		this.mCalendarId = calendarId;
		addChild(calendarId);
	}

	/**
	 * @brief Create an object for Result element from a XML.
	 *
	 * @param xml The XML includes the Result element.
	 * @return Result The Result instance.
	 */
	static ResultElement createInstance(Element xml) {
		// These start as null and are set only when the matching child is seen.
		StatusElement meetingResponse = null;
		RequestIdElement requestId = null;
		CalendarIdElement calendarId = null;
		for (int i = 0, j = xml.getChildCount(); i < j; i++) {
			// Every child is cast to Element, so the Result must hold only element children.
			Element child = (Element) xml.getChild(i);
			String child_tag = child.getName();
			// Unknown tags are skipped. A repeated tag overwrites the earlier value, so the last
			// one wins.
			if (child_tag.equals(RequestIdElement.ELEMENT_TAG)) {
				requestId = RequestIdElement.createInstance(child);
			} else if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				// The Status is null here when its text is not an integer.
				meetingResponse = StatusElement.createInstance(child);
			} else if (child_tag.equals(CalendarIdElement.ELEMENT_TAG)) {
				calendarId = CalendarIdElement.createInstance(child);
			}
		}
		return new ResultElement(meetingResponse, requestId, calendarId);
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
