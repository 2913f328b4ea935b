/*
 * Wraps the text of a StartTime tag in a date-time element of the target namespace. It is built
 * from a plain string or from the first child of a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The start of the meeting of a meeting request.
 */
public final class StartTimeElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "StartTime";

    private StartTimeElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static StartTimeElement createInstance(String value) {
        return (value != null) ? new StartTimeElement(value) : null;
    }

    public static StartTimeElement createInstance(Element element) {
        // Only null is filtered, so a childless tag yields an instance holding "". A non-String
        // first child throws ClassCastException.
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
