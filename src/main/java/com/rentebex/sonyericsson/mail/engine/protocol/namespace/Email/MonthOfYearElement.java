/*
 * Parses the Recurrence_MonthOfYear tag into an integer element of the target namespace. Text that
 * is missing or not a valid int yields null instead of an instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The month of the year of a yearly recurrence.
 */
public final class MonthOfYearElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_MonthOfYear";

    private MonthOfYearElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static MonthOfYearElement createInstance(String value) {
        if (value != null) {
            try {
                // No range is checked here. parseInt takes an optional sign, so "13" and "-1" both
                // give instances, while "" or "12.0" throw and end as a logged null.
                return new MonthOfYearElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Recurrence_MonthOfYear: " + value);
            }
        }
        return null;
    }

    public static MonthOfYearElement createInstance(Element element) {
        // An element without children passes "", which fails parsing, so the call logs and returns
        // null. A non-String first child throws ClassCastException.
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
