/*
 * Maps the numeric Status of an item-estimate reply to an enumeration value with a description.
 * Codes 1 through 4 resolve to shared constants. Any other code gets a fresh instance with a
 * generic description each time it is parsed, so only the four known codes can be compared by
 * identity.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public static final StatusElement SUCCESS;
    public static final StatusElement INVALID_COLLECTION;
    public static final StatusElement INVALID_SYNC_STATE;
    public static final StatusElement INVAILD_SYNC_KEY;

    static {
        SUCCESS = new StatusElement(1, "Success.");
        INVALID_COLLECTION = new StatusElement(2,
                "A collection was invalid or one of the specified collection IDs was invalid.");
        INVALID_SYNC_STATE = new StatusElement(3,
                "Synchronization state has not been primed yet. The Sync command must be performed first.");
        INVAILD_SYNC_KEY = new StatusElement(4,
                "The specified synchronization key was invalid.");
    }

    private StatusElement(int value, String description) {
        super(value, description);
    }

    private StatusElement(String value, String description) {
        this(Integer.parseInt(value), description);
    }

    /**
     * For example, 3 returns INVALID_SYNC_STATE, while 7 prints an error and returns a new
     * instance with value 7 and the text "Global error status.", so the result is never null.
     */
    private static StatusElement getInstance(int value) {
        StatusElement ret = null;
        switch (value) {
            case 1: ret = StatusElement.SUCCESS; break;
            case 2: ret = StatusElement.INVALID_COLLECTION; break;
            case 3: ret = StatusElement.INVALID_SYNC_STATE; break;
            case 4: ret = StatusElement.INVAILD_SYNC_KEY; break;
            default:
                System.err.println("Unknown Status: " + value);
                ret = new StatusElement(value, "Global error status.");
                break;
        }
        return ret;
    }

    static StatusElement getInstance(String value) {
        // Integer.parseInt throws NumberFormatException on non-numeric or empty text; it is not
        // caught here, so it reaches the caller.
        return getInstance(Integer.parseInt(value));
    }

    public static StatusElement createInstance(Element elem) {
        // An element with no children becomes the empty string and therefore ends in that
        // exception.
        String value = (elem.getChildCount() > 0) ? (String) elem.getChild(0) : "";
        return StatusElement.getInstance(value);
    }

    @Override
    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
