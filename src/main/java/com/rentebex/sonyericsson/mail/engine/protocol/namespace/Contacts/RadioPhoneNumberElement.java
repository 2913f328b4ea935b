/*
 * Represents a contact's radio telephone number in the Contacts namespace as a StringElement,
 * written under the tag RadioTelephoneNumber. It can only be built through the static factories.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class RadioPhoneNumberElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "RadioTelephoneNumber";

    public static RadioPhoneNumberElement createInstance(String value) {
        return value == null ? null : new RadioPhoneNumberElement(value);
    }

    /**
     * A node with no children yields an element holding "" rather than null. Otherwise the first
     * child is cast to String, so it must be text.
     */
    public static RadioPhoneNumberElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private RadioPhoneNumberElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
