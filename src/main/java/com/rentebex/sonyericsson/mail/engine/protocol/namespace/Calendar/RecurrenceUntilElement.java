/*
 * Wraps the text of a Recurrence_Until node in a file-time element and supplies its tag and
 * namespace. Nothing is parsed here, and only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FileTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The end of a recurrence.
 */
public final class RecurrenceUntilElement extends FileTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Until";

    private RecurrenceUntilElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static RecurrenceUntilElement createInstance(String value) {
        return (value != null) ? new RecurrenceUntilElement(value) : null;
    }

    public static RecurrenceUntilElement createInstance(Element element) {
        // An empty node passes "", which, unlike in the integer elements, still yields an instance
        // holding empty text.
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
