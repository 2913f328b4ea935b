/*
 * Represents a contact's web page address in the Contacts namespace as a StringElement, tagged
 * Webpage. Instances come only from the static factories.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class WebPageElement extends StringElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "Webpage";

    public static WebPageElement createInstance(String value) {
        return value == null ? null : new WebPageElement(value);
    }

    /**
     * A node with no children gives an empty-string element, never null. Otherwise the first child
     * is cast to String, so it must be a text node.
     */
    public static WebPageElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    private WebPageElement(String value) {
        super(value);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
