/*
 * Represents an OtherAddressStreet value in the Contacts namespace as a StringElement. It can only
 * be created through the static factories, because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OtherAddressStreetElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "OtherAddressStreet";

    public static OtherAddressStreetElement createInstance(String value) {
        return value == null ? null : new OtherAddressStreetElement(value);
    }

    /**
     * A node with no children yields an element holding "", never null. Otherwise the first child
     * is cast to String, so it must be a text node.
     */
    public static OtherAddressStreetElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private OtherAddressStreetElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
