/*
 * Holds the Recurrence_Until time in the Email namespace, inheriting its value handling from
 * FileTimeElement.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FileTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class UntilElement extends FileTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Until";

    public UntilElement(String text) {
        super(text);
    }

    public static UntilElement createInstance(Element el) {
        // Elements without children are passed on as empty text, so a new instance is returned
        // either way.
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return new UntilElement(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
