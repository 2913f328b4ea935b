/*
 * Represents a YomiFirstName value in the Contacts namespace as a StringElement. It can only be
 * created through the static factories, because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class YomiFirstNameElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "YomiFirstName";

    public static YomiFirstNameElement createInstance(String value) {
        return value == null ? null : new YomiFirstNameElement(value);
    }

    /**
     * A node with no children gives an empty-string element, never null. Otherwise the first child
     * must be a String, or the cast throws.
     */
    public static YomiFirstNameElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private YomiFirstNameElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
