/*
 * Keeps the To field text of a message as a string element in the Email namespace, taken from text
 * or from a parsed kXML element's first child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ToElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "To";

    public ToElement(String text) {
        super(text);
    }

    public static ToElement createInstance(Element el) {
        // Missing child content becomes empty text, not null.
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return new ToElement(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
