/*
 * Wraps the text of an Organizer tag in a string element of the target namespace. It is built from
 * a plain string or from the first child of a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The organizer of the meeting of a meeting request.
 */
public final class OrganizerElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Organizer";

    private OrganizerElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static OrganizerElement createInstance(String value) {
        return (value != null) ? new OrganizerElement(value) : null;
    }

    public static OrganizerElement createInstance(Element element) {
        // Only null is filtered, so a childless tag gives an instance holding "" rather than null.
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
