package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * @brief The status of a response to a meeting request.
 *
 * <p>
 * The subelements of XML element MeetingResponse. It specifies the status of a
 * response to a meeting request.
 *
 * <p>
 * Predefined values:
 * <li>1 = Success.
 * <li>2 = Invalid meeting request.
 * <li>3 = An error occurred on the mailbox.
 * <li>4 = Error occurred on Exchange server.
 * <li>Other values are treated as a global error status.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {

	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "Status";

	// The predefined constants Status object. Allow to use these instances to
	// compare
	// use 'equals'.
	public final static StatusElement SUCCESS = new StatusElement(1, "Success.");
	/**
	 * These shared instances let callers compare parsed statuses with equals against the known
	 * codes.
	 */
	public final static StatusElement INVALID_REQUEST = new StatusElement(2, "Invalid meeting request.");
	public final static StatusElement MAILBOX_ERROR = new StatusElement(3, "An error occurred on the mailbox.");
	public final static StatusElement SERVER_ERROR = new StatusElement(4, "Error occurred on Exchange server.");

	private StatusElement(int value, String description) {
		super(value, description);
	}

	private StatusElement(String value, String description) {
		this(Integer.parseInt(value), description);
	}

	/**
	 * @brief Create a Status instance by a string.
	 *
	 * @param value The status value.
	 * @return StatusElement The Status instance. Null if the value is invalid.
	 */
	static StatusElement createInstance(String value) {
		if (value != null) {
			try {
				int status = Integer.parseInt(value);
				// Codes 1 to 4 return the shared constants. Any other integer builds a new
				// instance on each call, for example "7" yields a new Status with value 7.
				switch (status) {
				case 1:
					return SUCCESS;
				case 2:
					return INVALID_REQUEST;
				case 3:
					return MAILBOX_ERROR;
				case 4:
					return SERVER_ERROR;
				default:
					return new StatusElement(status, "Global error status.");
				}
			} catch (NumberFormatException ne) {
				// Non-numeric text is logged and yields null, not an exception.
				System.err.println("Unknown Status: " + value);
			}
		}
		return null;
	}

	/**
	 * @brief Create a Status instance through a XML.
	 * <p>
	 * The Status element must not contain any sub-elements.
	 *
	 * @param xml
	 *            The XML includes a Status element.
	 * @return StatusElement The Status instance.
	 */
	public static StatusElement createInstance(Element xml) {
		// An empty Status element is passed as empty text, which fails to parse and returns null.
		return createInstance(xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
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
