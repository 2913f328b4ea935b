/*
 * Keeps the DateCompleted timestamp of a task as the raw string it was given, with no
 * version-based filtering. Both factories end in one null check; the text is not parsed or
 * validated in this class.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of DateCompleted element defined by Microsoft Exchange ActiveSync.
 */
public final class DateCompletedElement extends DateTimeElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "DateCompleted";

    private DateCompletedElement(String value) {
        super(value);
    }

    // public methods of class DateCompletedElement

    public static DateCompletedElement createInstance(String value) {
        // Only null is rejected; any other string, including "", becomes an element.
        return (value == null) ? null : new DateCompletedElement(value);
    }

    public static DateCompletedElement createInstance(Element element) {
        // A childless node therefore gives an element with an empty value rather than null.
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
