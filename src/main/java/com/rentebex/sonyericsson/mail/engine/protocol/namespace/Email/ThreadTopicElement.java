/*
 * Holds a message's ThreadTopic text as a string element in the Email namespace, created from text
 * or from the first child of a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ThreadTopicElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ThreadTopic";

    public ThreadTopicElement(String text) {
        super(text);
    }

    public static ThreadTopicElement createInstance(Element el) {
        // Stays empty when the element has no children, so parsing returns an instance rather than
        // null here.
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return new ThreadTopicElement(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
