/*
 * Represents an OtherAddressCountry value in the Contacts namespace as a StringElement. It can
 * only be built through the static factories, because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OtherAddressCountryElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "OtherAddressCountry";

    public static OtherAddressCountryElement createInstance(String value) {
        return value == null ? null : new OtherAddressCountryElement(value);
    }

    /**
     * A node with no children yields an empty-string element rather than null. Otherwise its first
     * child is cast to String, so a non-text first child throws ClassCastException.
     */
    public static OtherAddressCountryElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private OtherAddressCountryElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
