/*
 * Represents a YomiCompanyName value in the Contacts namespace as a StringElement. It can only be
 * built through the static factories, because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class YomiCompanyNameElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "YomiCompanyName";

    public static YomiCompanyNameElement createInstance(String value) {
        return value == null ? null : new YomiCompanyNameElement(value);
    }

    /**
     * A childless node yields an element holding "" rather than null. Otherwise the first child is
     * cast to String, so it must be text.
     */
    public static YomiCompanyNameElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private YomiCompanyNameElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
