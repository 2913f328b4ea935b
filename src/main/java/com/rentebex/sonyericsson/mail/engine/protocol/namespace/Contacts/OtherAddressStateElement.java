/*
 * Represents an OtherAddressState value in the Contacts namespace as a StringElement. It can only
 * be built through the static factories, because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OtherAddressStateElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "OtherAddressState";

    /**
     * A null value returns null instead of an element, so optional fields can be passed straight
     * through. The node overload never reaches that case, since it substitutes "" for a missing
     * child.
     */
    public static OtherAddressStateElement createInstance(String value) {
        return value == null ? null : new OtherAddressStateElement(value);
    }

    public static OtherAddressStateElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private OtherAddressStateElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
