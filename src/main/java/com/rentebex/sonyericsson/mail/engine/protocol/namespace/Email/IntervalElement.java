/*
 * Reads the text of a Recurrence_Interval node in this package into an integer element and
 * supplies its tag and namespace for writing. Missing or non-numeric text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The interval between occurrences of a recurrence.
 */
public final class IntervalElement extends IntegerElement implements TargetNamespace {
    /**
     * This is the same tag text as the Calendar package's RecurrenceIntervalElement. The namespace
     * it is written in comes from targetNamespace().
     */
    public static final String ELEMENT_TAG = "Recurrence_Interval";

    private IntervalElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static IntervalElement createInstance(String value) {
        if (value != null) {
            try {
                // "2" gives 2, and parseInt rejects "2.0" or "two", which are logged and give
                // null.
                return new IntervalElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Recurrence_Interval: " + value);
            }
        }
        return null;
    }

    public static IntervalElement createInstance(Element element) {
        // An empty node passes "", which fails to parse and ends as a logged null.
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
