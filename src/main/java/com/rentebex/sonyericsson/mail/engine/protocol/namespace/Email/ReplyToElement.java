/*
 * Wraps the text of a ReplyTo tag in a string element of the target namespace. It is built from a
 * plain string or from the first child of a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The addresses replies go to.
 */
public final class ReplyToElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ReplyTo";

    /**
     * Public, so callers can build one directly without the null check that createInstance does.
     */
    public ReplyToElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static ReplyToElement createInstance(String value) {
        return (value != null) ? new ReplyToElement(value) : null;
    }

    public static ReplyToElement createInstance(Element element) {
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
