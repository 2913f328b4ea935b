/*
 * Represents an OtherAddressPostalCode value in the Contacts namespace as a StringElement.
 * Instances come only from the static factories, since the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OtherAddressPostalCodeElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "OtherAddressPostalCode";

    public static OtherAddressPostalCodeElement createInstance(String value) {
        return value == null ? null : new OtherAddressPostalCodeElement(value);
    }

    /**
     * A childless node produces an element holding "" rather than null. Otherwise the first child
     * must be a String, or the cast throws ClassCastException.
     */
    public static OtherAddressPostalCodeElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private OtherAddressPostalCodeElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
