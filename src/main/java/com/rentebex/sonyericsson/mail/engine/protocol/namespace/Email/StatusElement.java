/*
 * Turns the text of a Status tag into one of three shared instances, CLEARED, COMPLETE or ACTIVE,
 * so equal statuses are the same object. Parsing compares strings only and never builds a new
 * instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The status of a message flag. Values 0 to 2 map onto the shared constants below.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    /**
     * Their value() strings "0", "1" and "2" are what createInstance matches against.
     */
    public static final StatusElement CLEARED = new StatusElement(0, "Cleared");
    public static final StatusElement COMPLETE = new StatusElement(1, "Complete");
    public static final StatusElement ACTIVE = new StatusElement(2, "Active");

    private StatusElement(int value, String description) {
        super(value, description);
    }

    /**
     * Null gives null; other text than 0, 1 or 2 is logged and gives null.
     */
    public static StatusElement createInstance(String value) {
        if (value != null) {
            // The comparison is by exact string, checked in order. "2" fails the first two tests
            // and returns ACTIVE, while "3" or "02" reach the log line and give null.
            if (value.equals(CLEARED.value())) return CLEARED;
            if (value.equals(COMPLETE.value())) return COMPLETE;
            if (value.equals(ACTIVE.value())) return ACTIVE;
            System.err.println("Invalid Status: " + value);
        }
        return null;
    }

    public static StatusElement createInstance(Element element) {
        // A childless element passes "", which matches no constant, so it is logged and gives
        // null.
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
