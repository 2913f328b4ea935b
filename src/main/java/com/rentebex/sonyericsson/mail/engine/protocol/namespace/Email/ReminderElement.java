/*
 * Parses the text of a Reminder tag into an integer element of the target namespace. Missing,
 * empty or non-numeric text yields null rather than an instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Minutes before the meeting that the reminder is due.
 */
public final class ReminderElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Reminder";

    private ReminderElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static ReminderElement createInstance(String value) {
        if (value != null) {
            try {
                // The value is not bounded here: "0" and "-15" both parse into instances. "15 "
                // with a trailing space is not trimmed, so it throws and is logged.
                return new ReminderElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Reminder: " + value);
            }
        }
        return null;
    }

    public static ReminderElement createInstance(Element element) {
        // A childless element gives "", which parseInt rejects, so the result is a logged null.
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
