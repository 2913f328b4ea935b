/*
 * Holds the second e-mail address of a contact as text in a StringElement, built from a string or
 * a parsed kXML element; null input returns null, so optional values can be passed straight
 * through.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Email2Address element
 *     Maintained in "Contacts" namespace
 */
public final class Email2AddressElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Email2Address";

    private Email2AddressElement(String data) {
        super(data);
    }

    public static Email2AddressElement createInstance(String data) {
        return (data != null) ? new Email2AddressElement(data) : null;
    }

    public static Email2AddressElement createInstance(Element element) {
        // The first child node is cast to String and any later nodes are ignored; an element
        // without children gives "" and still produces an instance.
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
