/*
 * Wraps the CC text of an email as a string element in the email target namespace, taking the
 * first child of the XML element as its value.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CcElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "CC";

    public CcElement(String value) {
        super(value);
    }

    /**
     * Falls back to the empty string when there is no child, so a new element is always returned.
     */
    public static CcElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return new CcElement(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
