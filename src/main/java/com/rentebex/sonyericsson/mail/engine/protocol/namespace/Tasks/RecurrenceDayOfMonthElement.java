/*
 * Parses the RecurrenceDayOfMonth text into an integer element, from a string or a parsed node;
 * serialization is left to the superclass with no version gate.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of RecurrenceDayOfMonth element defined by Microsoft Exchange ActiveSync.
 */
public final class RecurrenceDayOfMonthElement extends IntegerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "RecurrenceDayOfMonth";

    private RecurrenceDayOfMonthElement(int value) {
        super(value);
    }

    // public methods of class RecurrenceDayOfMonthElement

    public static RecurrenceDayOfMonthElement createInstance(String value) {
        if (value != null) {
            try {
                // No range check: "31", "0" and "45" are all accepted; only non-integer text
                // fails.
                return new RecurrenceDayOfMonthElement(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid RecurrenceDayOfMonth: " + value);
            }
        }
        // Null or unparsable text returns null; only the latter is logged.
        return null;
    }

    public static RecurrenceDayOfMonthElement createInstance(Element element) {
        // A childless node passes "" and so gets null.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

}
