/*
 * Wraps the text of a MessageClass tag in a string element of the target namespace. It is built
 * either from a plain string or from a parsed kXML element whose first child is taken as the text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The message class of an item, e.g. "IPM.Note".
 */
public final class MessageClassElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MessageClass";

    /**
     * Public, so callers can build one directly without the null check that createInstance does.
     */
    public MessageClassElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static MessageClassElement createInstance(String value) {
        return (value != null) ? new MessageClassElement(value) : null;
    }

    public static MessageClassElement createInstance(Element element) {
        // An element with no children yields an instance holding "", not null. A first child that
        // is not a String makes the cast throw ClassCastException.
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
