/*
 * Turns the text of a sync Status element into a StatusElement. Numeric text is matched against
 * KNOWN by a linear search, so a recognised code returns its shared constant. Any other number
 * gets a new instance described as unknown, and null or non-numeric text gives null. The Element
 * overload reads the first child as the text, and targetNamespace and tagName name the element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Sync status. The known codes map to the shared constants below, so they can be compared with
 * ==; any other code gets a new instance.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Status";

	public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
	public static final StatusElement INVALID_SYNC_KEY = new StatusElement(3, "Invalid synchronization key.");
	public static final StatusElement PROTOCOL_ERROR = new StatusElement(4, "Protocol error.");
	public static final StatusElement SERVER_ERROR = new StatusElement(5, "Server error.");
	public static final StatusElement CONVERSION_ERROR = new StatusElement(6, "Error in client/server conversion.");
	public static final StatusElement CONFLICT = new StatusElement(7, "Conflict matching the client and server object.");
	public static final StatusElement OBJECT_NOT_FOUND = new StatusElement(8, "Object not found.");
	public static final StatusElement CANNOT_COMPLETE = new StatusElement(9, "The Sync command cannot be completed.");
	public static final StatusElement FOLDER_HIERARCHY_CHANGED = new StatusElement(12, "The folder hierarchy has changed.");
	public static final StatusElement INCOMPLETE_REQUEST = new StatusElement(13, "The Sync command request is not complete.");
	public static final StatusElement INVALID_WAIT = new StatusElement(14, "Invalid Wait or HeartbeatInterval value.");
	public static final StatusElement INVALID_COMMAND = new StatusElement(15, "Invalid Sync command request.");
	public static final StatusElement RETRY = new StatusElement(16, "Retry.");

	/**
	 * Each constant must appear here for lookup to return it; a constant left out would come back
	 * as a separate instance and fail == checks.
	 */
	private static final StatusElement[] KNOWN = { SUCCESS, INVALID_SYNC_KEY, PROTOCOL_ERROR,
			SERVER_ERROR, CONVERSION_ERROR, CONFLICT, OBJECT_NOT_FOUND, CANNOT_COMPLETE,
			FOLDER_HIERARCHY_CHANGED, INCOMPLETE_REQUEST, INVALID_WAIT, INVALID_COMMAND, RETRY };

	/**
	 * Private, so new instances are made only by the constants and the unknown-code path.
	 */
	private StatusElement(int value, String description) {
		super(value, description);
	}

	/**
	 * Null or non-numeric text is logged and gives null.
	 */
	public static StatusElement createInstance(String value) {
		if (value != null) {
			try {
				// parseInt allows no surrounding whitespace, so " 1" goes to the catch and gives
				// null.
				int status = Integer.parseInt(value);
				for (StatusElement known : KNOWN) {
					if (known.enumValue() == status) {
						return known;
					}
				}
				// For example, "17" matches nothing in KNOWN and returns a new instance with value
				// 17, which is == to no constant.
				return new StatusElement(status, "Unknown status.");
			} catch (NumberFormatException e) {
				// After logging, control falls through to the null return.
				System.err.println("Invalid Status: " + value);
			}
		}
		return null;
	}

	public static StatusElement createInstance(Element element) {
		// An element with no children passes "", which fails to parse and gives null; the first
		// child is cast to String, so it must be text.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
