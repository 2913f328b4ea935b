/*
 * Turns a Search status code into an element by looking it up in a table of shared constants. The
 * code can come from a string or from the first child of a received element. A known code returns
 * the constant itself, and any other number gets a fresh instance described as unknown. Null or
 * non-numeric text is logged (except null) and gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of a Search or of its Store. The known codes map to the shared constants below, so they
 * can be compared with ==; any other code gets a new instance.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    /**
     * Codes 1 to 8 and 10 to 14 have constants. Code 9 has none, so it comes back as a new
     * "Unknown status." instance.
     */
    public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
    public static final StatusElement INVALID_REQUEST = new StatusElement(2, "The request was invalid.");
    public static final StatusElement SERVER_ERROR = new StatusElement(3, "Server error.");
    public static final StatusElement BAD_LINK = new StatusElement(4, "The link is bad.");
    public static final StatusElement ACCESS_DENIED = new StatusElement(5, "Access denied.");
    public static final StatusElement NOT_FOUND = new StatusElement(6, "Not found.");
    public static final StatusElement CONNECTION_FAILED = new StatusElement(7, "Connection failed.");
    public static final StatusElement TOO_COMPLEX = new StatusElement(8, "The query is too complex.");
    public static final StatusElement TIMED_OUT = new StatusElement(10, "The search timed out.");
    public static final StatusElement FOLDER_SYNC_REQUIRED = new StatusElement(11, "The folder hierarchy is out of date.");
    public static final StatusElement END_OF_RANGE = new StatusElement(12, "The end of the retrievable range was exceeded.");
    public static final StatusElement ACCESS_BLOCKED = new StatusElement(13, "Access is blocked.");
    public static final StatusElement CREDENTIALS_REQUIRED = new StatusElement(14, "Credentials are required.");

    /**
     * createInstance searches this array from the start. A constant left out of it would never be
     * returned for its code, which would get a fresh instance instead.
     */
    private static final StatusElement[] KNOWN = { SUCCESS, INVALID_REQUEST, SERVER_ERROR,
            BAD_LINK, ACCESS_DENIED, NOT_FOUND, CONNECTION_FAILED, TOO_COMPLEX, TIMED_OUT,
            FOLDER_SYNC_REQUIRED, END_OF_RANGE, ACCESS_BLOCKED, CREDENTIALS_REQUIRED };

    private StatusElement(int value, String description) {
        super(value, description);
    }

    /**
     * Null or non-numeric text is logged and gives null.
     */
    public static StatusElement createInstance(String value) {
        if (value != null) {
            try {
                // parseInt accepts a leading sign, so "-1" parses and becomes an unknown status.
                // Surrounding whitespace is not accepted, so " 1" is logged and gives null.
                int status = Integer.parseInt(value);
                for (StatusElement known : KNOWN) {
                    // For "12" this matches END_OF_RANGE and returns that very object, so a test
                    // of status == StatusElement.END_OF_RANGE holds.
                    if (known.enumValue() == status) {
                        return known;
                    }
                }
                // Unknown codes get a new object on each call, so two of them are not == even when
                // their codes are equal.
                return new StatusElement(status, "Unknown status.");
            } catch (NumberFormatException e) {
                System.err.println("Invalid Status: " + value);
            }
        }
        return null;
    }

    public static StatusElement createInstance(Element element) {
        // With no text child the empty string is passed. parseInt rejects it, so it is logged and
        // gives null.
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
