/*
 * Turns the status code text of an ItemOperations result into a StatusElement:
 * createInstance(Element) takes the element's first text child and passes it to
 * createInstance(String), which parses it and returns the matching shared constant, or a fresh
 * instance for a code that is not listed.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of an ItemOperations command or of one of its operations. The known codes map to the
 * shared constants below, so they can be compared with ==; any other code gets a new instance.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Status";

	/**
	 * Codes run 1 to 18 with 13 absent; KNOWN must list each constant for it to be returned by
	 * identity.
	 */
	public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
	public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol error.");
	public static final StatusElement SERVER_ERROR = new StatusElement(3, "Server error.");
	public static final StatusElement BAD_URI = new StatusElement(4, "Document library access: the URI is bad.");
	public static final StatusElement ACCESS_DENIED = new StatusElement(5, "Document library access: access denied.");
	public static final StatusElement OBJECT_NOT_FOUND = new StatusElement(6, "The object was not found or access was denied.");
	public static final StatusElement CONNECTION_FAILED = new StatusElement(7, "Document library access: failed to connect to the server.");
	public static final StatusElement INVALID_RANGE = new StatusElement(8, "The byte range is invalid or too large.");
	public static final StatusElement UNKNOWN_STORE = new StatusElement(9, "The store is unknown or unsupported.");
	public static final StatusElement EMPTY_FILE = new StatusElement(10, "The file is empty.");
	public static final StatusElement DATA_TOO_LARGE = new StatusElement(11, "The requested data size is too large.");
	public static final StatusElement DOWNLOAD_FAILED = new StatusElement(12, "Failed to download the file because of an input/output failure.");
	public static final StatusElement CONVERSION_FAILED = new StatusElement(14, "Mailbox fetch provider: the item failed conversion.");
	public static final StatusElement INVALID_ATTACHMENT = new StatusElement(15, "Attachment fetch provider: the attachment or attachment ID is invalid.");
	public static final StatusElement RESOURCE_ACCESS_DENIED = new StatusElement(16, "Access to the resource is denied.");
	public static final StatusElement PARTIAL_SUCCESS = new StatusElement(17, "Partial success.");
	public static final StatusElement CREDENTIALS_REQUIRED = new StatusElement(18, "Credentials required.");

	/**
	 * Declared after the constants because static fields initialise in textual order; placed above
	 * them it would hold nulls. Lookup is a linear search, so the order here does not matter.
	 */
	private static final StatusElement[] KNOWN = { SUCCESS, PROTOCOL_ERROR, SERVER_ERROR, BAD_URI,
			ACCESS_DENIED, OBJECT_NOT_FOUND, CONNECTION_FAILED, INVALID_RANGE, UNKNOWN_STORE,
			EMPTY_FILE, DATA_TOO_LARGE, DOWNLOAD_FAILED, CONVERSION_FAILED, INVALID_ATTACHMENT,
			RESOURCE_ACCESS_DENIED, PARTIAL_SUCCESS, CREDENTIALS_REQUIRED };

	private StatusElement(int value, String description) {
		super(value, description);
	}

	/**
	 * Null or non-numeric text is logged and gives null.
	 */
	public static StatusElement createInstance(String value) {
		if (value != null) {
			try {
				// parseInt takes an optional sign but no spaces or decimals, so " 1" or "1.0"
				// throw and give null; a number past the int range throws too.
				int status = Integer.parseInt(value);
				for (StatusElement known : KNOWN) {
					if (known.enumValue() == status) {
						return known;
					}
				}
				// E.g. "13" matches none of the listed codes, so each parse builds a new instance
				// and == against any constant is false; compare enumValue() instead.
				return new StatusElement(status, "Unknown status.");
			} catch (NumberFormatException e) {
				System.err.println("Invalid Status: " + value);
			}
		}
		return null;
	}

	public static StatusElement createInstance(Element element) {
		// A childless Status element passes "", which parseInt rejects, so it is logged and gives
		// null rather than a status.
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
