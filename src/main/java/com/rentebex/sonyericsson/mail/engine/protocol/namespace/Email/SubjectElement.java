/*
 * Wraps the Subject text of a message as a string element in the Email namespace, built directly
 * from text or from a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubjectElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Subject";

    public SubjectElement(String text) {
        super(text);
    }

    public static SubjectElement createInstance(Element el) {
        // Empty text is used when the element has no children; the cast expects the first child to
        // be a string.
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return new SubjectElement(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
