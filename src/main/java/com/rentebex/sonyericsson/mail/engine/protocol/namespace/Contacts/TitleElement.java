/*
 * Represents a Title value in the Contacts namespace as a StringElement. Instances are built only
 * through the static factories, because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class TitleElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "Title";

    public static TitleElement createInstance(String value) {
        return value == null ? null : new TitleElement(value);
    }

    /**
     * A childless node yields an element holding "" rather than null. Otherwise the first child
     * must be a String, or the cast fails.
     */
    public static TitleElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private TitleElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
