/*
 * Maps the text of a Recurrence_Type node onto one of six shared instances, so parsing allocates
 * nothing and results can be compared with ==. Text that matches none of them is logged and gives
 * null. createInstance(Element) feeds the node's first text child into the String lookup.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * How an event recurs. The defined values map onto the shared constants below, so they can be
 * compared by identity.
 */
public final class RecurrenceTypeElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Type";

    /**
     * The numbers run 0, 1, 2, 3, 5, 6. No constant holds 4, so text for it finds no match in
     * createInstance and is rejected.
     */
    public static final RecurrenceTypeElement RECUR_DAILY = new RecurrenceTypeElement(0, "Recurs daily");
    public static final RecurrenceTypeElement RECUR_WEEKLY = new RecurrenceTypeElement(1, "Recurs weekly");
    public static final RecurrenceTypeElement RECUR_MONTHLY = new RecurrenceTypeElement(2, "Recurs monthly");
    public static final RecurrenceTypeElement RECUR_MONTHLY_ON_NTH_DAY = new RecurrenceTypeElement(3, "Recurs monthly on the nth day");
    public static final RecurrenceTypeElement RECUR_YEARLY = new RecurrenceTypeElement(5, "Recurs yearly");
    public static final RecurrenceTypeElement RECUR_YEARLY_ON_NTH_DAY = new RecurrenceTypeElement(6, "Recurs yearly on the nth day");

    /**
     * Static fields initialise in textual order, so this array must stay below the constants. If
     * it were moved above them, it would hold six nulls and every lookup would fail.
     */
    private static final RecurrenceTypeElement[] VALUES = { RECUR_DAILY, RECUR_WEEKLY,
            RECUR_MONTHLY, RECUR_MONTHLY_ON_NTH_DAY, RECUR_YEARLY, RECUR_YEARLY_ON_NTH_DAY };

    private RecurrenceTypeElement(int value, String description) {
        super(value, description);
    }

    /**
     * Null gives null; an undefined or non-numeric value is logged and gives null.
     */
    public static RecurrenceTypeElement createInstance(String value) {
        if (value != null) {
            // This is a linear scan over six entries, and the first constant whose value() equals
            // the text wins. The six numbers differ, so at most one can match.
            for (RecurrenceTypeElement type : VALUES) {
                if (type.value().equals(value)) {
                    return type;
                }
            }
            System.err.println("Invalid RecurrenceType: " + value);
        }
        return null;
    }

    public static RecurrenceTypeElement createInstance(Element element) {
        // An empty node passes "", which equals none of the defined values, so it is logged and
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
