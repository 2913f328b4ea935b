/*
 * Represents a YomiLastName value in the Contacts namespace as a StringElement. Instances come
 * only from the static factories, since the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class YomiLastNameElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "YomiLastName";

    public static YomiLastNameElement createInstance(String value) {
        return value == null ? null : new YomiLastNameElement(value);
    }

    /**
     * A childless node yields an element holding "". Otherwise the first child is cast to String,
     * so a non-text child throws ClassCastException.
     */
    public static YomiLastNameElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private YomiLastNameElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
