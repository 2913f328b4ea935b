/*
 * Holds a contact's middle name as text in a StringElement, created from a string or from a parsed
 * kXML element; a null string produces null instead of an instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * MiddleName element
 *     Maintained in "Contacts" namespace
 */
public final class MiddleNameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MiddleName";

    private MiddleNameElement(String data) {
        super(data);
    }

    public static MiddleNameElement createInstance(String data) {
        return (data != null) ? new MiddleNameElement(data) : null;
    }

    public static MiddleNameElement createInstance(Element element) {
        // Reading casts just the first child node to String and falls back to "" when there are
        // none, so an empty tag still gives an instance.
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
