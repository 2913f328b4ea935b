package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * @brief The CalendarId element.
 * <p>
 * CalendarId specifies the server ID for the newly created calendar item in the
 * user's calendar folder.
 * <p>
 * An instance can be created from a XML. The XML contains a CalId element.
 * <p>
 * Typical response is as follows:
 * <pre> {@code
 * <CalId xmlns="MeetingResponse:">Item001</CalId>
 * } </pre>
 */
public final class CalendarIdElement extends StringElement implements TargetNamespace {

	/**
	 * The tag is CalId, not the class name; the hiding warning is suppressed for the inherited
	 * constant of the same name.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "CalId";

	/**
	 * @brief Package-private constructor.
	 *
	 * @param id The Calendar Id.
	 */
	CalendarIdElement(String id) {
		super(id);
	}

	/**
	 * The CalendarIdElement instance that includes field data.
	 *
	 * @param xml The CalId element.
	 * @return CalendarIdElement The CalendarIdElement instance.
	 */
	public static CalendarIdElement createInstance(Element xml) {
		// This never returns null: an empty CalId gives an empty id. Because the constructor is
		// package-private, code outside this package gets instances only from this factory.
		return new CalendarIdElement(xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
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
