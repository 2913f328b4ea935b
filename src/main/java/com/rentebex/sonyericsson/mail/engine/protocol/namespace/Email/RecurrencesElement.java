/*
 * Collects every Recurrence child of a parsed element, in document order, into an array. The array
 * is kept in a public field and also added as the children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The recurrences of the meeting of a meeting request.
 */
public final class RecurrencesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrences";

    public final RecurrenceElement[] mRecurrence;

    private RecurrencesElement(RecurrenceElement[] recurrence) {
        mRecurrence = recurrence;
        addChild(recurrence);
    }

    public static RecurrencesElement createInstance(Element element) {
        // Vector keeps input order, so the array lists recurrences as they appeared. Children with
        // other tags are skipped.
        Vector<RecurrenceElement> recurrences = new Vector<RecurrenceElement>();
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element) element.getChild(i);
            if (child.getName().equals(RecurrenceElement.ELEMENT_TAG)) {
                // RecurrenceElement.createInstance always returns an object, so the array never
                // holds null entries.
                recurrences.add(RecurrenceElement.createInstance(child));
            }
        }
        // With no Recurrence children the result is a zero-length array, not null.
        return new RecurrencesElement(recurrences.toArray(new RecurrenceElement[0]));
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
