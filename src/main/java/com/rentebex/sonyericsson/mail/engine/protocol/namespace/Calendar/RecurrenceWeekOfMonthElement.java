/*
 * Reads the text of a Recurrence_WeekOfMonth node into an integer element and supplies its tag and
 * namespace for writing. Missing or unparsable text gives null instead of throwing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The week of the month of a monthly or yearly recurrence on the nth day.
 */
public final class RecurrenceWeekOfMonthElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_WeekOfMonth";

    private RecurrenceWeekOfMonthElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static RecurrenceWeekOfMonthElement createInstance(String value) {
        if (value != null) {
            try {
                // The value is kept as parsed with no range check, so "9" or "-3" is stored. Only
                // non-numeric or overflowing text, such as "2147483648", is logged.
                return new RecurrenceWeekOfMonthElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Recurrence_WeekOfMonth: " + value);
            }
        }
        return null;
    }

    public static RecurrenceWeekOfMonthElement createInstance(Element element) {
        // The first child must be a text node for the cast. With no children "" is passed, which
        // fails to parse and gives a logged null.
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
