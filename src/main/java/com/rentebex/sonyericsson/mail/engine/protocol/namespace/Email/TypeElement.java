/*
 * Maps the numeric Recurrence_Type codes to a fixed set of shared constants, so parsed values are
 * handed out as these same objects rather than rebuilt. Parsing goes from the element's first
 * child text, through the string lookup that parses an int, to the int switch that picks the
 * matching constant. Codes without a case and text that is not a number are logged to standard
 * error and yield null instead of throwing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TypeElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Type";

    // 0 = Recurs daily
    // 1 = Recurs weekly
    // 2 = Recurs monthly
    // 3 = Recurs monthly on the nth day
    // 5 = Recurs yearly
    // 6 = Recurs yearly on the nth day
    public static final TypeElement RECUR_DAILY = new TypeElement(0, "Recurs daily");
    public static final TypeElement RECUR_WEEKLY = new TypeElement(1, "Recurs weekly");
    public static final TypeElement RECUR_MONTHLY = new TypeElement(2, "Recurs monthly");
    public static final TypeElement RECUR_MONTHLY_ON_NTH_DAY = new TypeElement(3, "Recurs monthly on the nth day");
    public static final TypeElement RECUR_YEARLY = new TypeElement(5, "Recurs yearly");
    public static final TypeElement RECUR_YEARLY_ON_NTH_DAY = new TypeElement(6, "Recurs yearly on the nth day");

    private TypeElement(int value, String description) {
        super(value, description);
    }

    private TypeElement(String value, String description) {
        super(Integer.parseInt(value), description);
    }

    /**
     * Returns one of the shared constants, or null for any code without a case, including 4: for
     * example 5 gives RECUR_YEARLY, while 4 prints an error and returns null.
     */
    private static TypeElement getInstance(int value) {
        TypeElement tp = null;

        switch (value) {
        case 0:
            tp = RECUR_DAILY;
            break;
        case 1:
            tp = RECUR_WEEKLY;
            break;
        case 2:
            tp = RECUR_MONTHLY;
            break;
        case 3:
            tp = RECUR_MONTHLY_ON_NTH_DAY;
            break;
        case 5:
            tp = RECUR_YEARLY;
            break;
        case 6:
            tp = RECUR_YEARLY_ON_NTH_DAY;
            break;
        default:
            System.err.println("Unknown Type: "+value);
        }

        return tp;
    }

    public static TypeElement getInstance(String value) {
        TypeElement tp = null;
        // An empty or non-numeric string makes parseInt throw; the exception is caught so the
        // caller gets null.
        try {
            tp = getInstance(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            System.err.println("Unknown Type: "+value);
        }

        return tp;
    }

    public static TypeElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return getInstance(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
