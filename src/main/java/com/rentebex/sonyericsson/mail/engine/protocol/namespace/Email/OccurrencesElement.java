/*
 * Parses the Recurrence_Occurrences tag into an integer element of the target namespace. Missing
 * text, or text that is not a valid int, yields null instead of an instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * How many times a recurrence repeats.
 */
public final class OccurrencesElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Occurrences";

    private OccurrencesElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static OccurrencesElement createInstance(String value) {
        if (value != null) {
            try {
                // A value past int range, such as "3000000000", also throws NumberFormatException
                // and ends as a logged null.
                return new OccurrencesElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Recurrence_Occurrences: " + value);
            }
        }
        return null;
    }

    public static OccurrencesElement createInstance(Element element) {
        // A childless element gives "", which parseInt rejects, so the result is null after a log
        // line. A non-String first child throws ClassCastException.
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
