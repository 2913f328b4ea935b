/*
 * Turns the Recurrence_WeekOfMonth text of a parsed element into an integer element in the Email
 * namespace, going through a string factory that does the numeric parsing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class WeekOfMonthElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_WeekOfMonth";

    public WeekOfMonthElement(int value) {
        super(value);
    }

    static WeekOfMonthElement createInstance(String value) {
        // Stays null for null input or text that parseInt rejects; for example "3" gives value 3,
        // while "" or "first" logs an error and returns null.
        WeekOfMonthElement element = null;
        if (value != null) {
            try {
                int m = Integer.parseInt(value);
                element = new WeekOfMonthElement(m);
            } catch (NumberFormatException e) {
                System.err.println("Invalid Recurrence_WeekOfMonth: "+value);
            }
        }
        return element;
    }

    public static WeekOfMonthElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return createInstance(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
