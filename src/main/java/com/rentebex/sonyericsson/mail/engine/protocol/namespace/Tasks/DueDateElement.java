/*
 * Holds a task's DueDate as the string supplied, built directly or from a parsed node; this class
 * does no date parsing and adds no version gate.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of DueDate element defined by Microsoft Exchange ActiveSync.
 */
public final class DueDateElement extends DateTimeElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "DueDate";

    private DueDateElement(String value) {
        super(value);
    }

    // public methods of class DueDateElement

    public static DueDateElement createInstance(String value) {
        // Null gives null; every other string, even "", is accepted as it stands.
        return (value == null) ? null : new DueDateElement(value);
    }

    public static DueDateElement createInstance(Element element) {
        // Because "" is accepted, a DueDate node with no text still produces an element.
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
