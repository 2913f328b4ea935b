/*
 * Turns the status code text of a folder command into a StatusElement: createInstance(Element)
 * takes the element's first text child and passes it to createInstance(String), which parses it
 * and returns the matching shared constant, or a fresh instance for an unlisted code.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of a folder command. The known codes map to the shared constants below, so they can be
 * compared with ==; any other code gets a new instance.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Status";

	public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
	public static final StatusElement FOLDER_EXISTS = new StatusElement(2, "A folder with that name already exists.");
	public static final StatusElement SPECIAL_FOLDER = new StatusElement(3, "The folder is a special system folder.");
	public static final StatusElement FOLDER_NOT_FOUND = new StatusElement(4, "The folder does not exist.");
	public static final StatusElement PARENT_NOT_FOUND = new StatusElement(5, "The parent folder does not exist.");
	public static final StatusElement SERVER_ERROR = new StatusElement(6, "An error occurred on the server.");
	public static final StatusElement TIMED_OUT = new StatusElement(8, "The request timed out.");
	public static final StatusElement INVALID_SYNC_KEY = new StatusElement(9, "Synchronization key mismatch or invalid synchronization key.");
	public static final StatusElement MALFORMED_REQUEST = new StatusElement(10, "Incorrectly formatted request.");
	public static final StatusElement UNKNOWN_ERROR = new StatusElement(11, "An unknown error occurred.");

	/**
	 * Declared after the constants because static fields initialise in textual order; placed above
	 * them it would hold nulls. The search below needs no particular order, since every listed
	 * code is distinct.
	 */
	private static final StatusElement[] KNOWN = { SUCCESS, FOLDER_EXISTS, SPECIAL_FOLDER,
			FOLDER_NOT_FOUND, PARENT_NOT_FOUND, SERVER_ERROR, TIMED_OUT, INVALID_SYNC_KEY,
			MALFORMED_REQUEST, UNKNOWN_ERROR };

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
				// E.g. "7" matches none of the listed codes, so each parse gets its own instance,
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
