/*
 * Wraps the text of a From node unchanged in a string element and supplies its tag and namespace.
 * Only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The sender of a message.
 */
public final class FromElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "From";

    /**
     * This constructor is public, unlike several sibling constructors, so callers can build one
     * directly. It does not do the null check that createInstance does.
     */
    public FromElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static FromElement createInstance(String value) {
        return (value != null) ? new FromElement(value) : null;
    }

    public static FromElement createInstance(Element element) {
        // A node with no children gives an element holding "", not null.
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
