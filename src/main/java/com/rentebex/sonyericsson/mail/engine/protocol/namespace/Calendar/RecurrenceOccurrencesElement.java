/*
 * Reads the text of a Recurrence_Occurrences node into an integer element and supplies its tag and
 * namespace for writing. Absent or non-numeric text gives null, not an exception.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * How many times the event recurs.
 */
public final class RecurrenceOccurrencesElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Occurrences";

    private RecurrenceOccurrencesElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static RecurrenceOccurrencesElement createInstance(String value) {
        if (value != null) {
            try {
                // Negative counts pass: parseInt accepts "-1" and the value is stored unchecked.
                // Text such as "ten" or "1e3" falls into the catch.
                return new RecurrenceOccurrencesElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Recurrence_Occurrences: " + value);
            }
        }
        return null;
    }

    public static RecurrenceOccurrencesElement createInstance(Element element) {
        // An empty node sends "" to the String factory, where parsing fails, so it is logged and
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
