/*
 * Holds a collection identifier as a string value and rebuilds it from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CollectionIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "CollectionId";

    public CollectionIdElement(String value) {
        super(value);
    }

    public static CollectionIdElement createInstance(Element elem) {
        // Unlike ClassElement, any text is accepted; an element without children yields an
        // instance holding an empty string rather than null.
        String value = (elem.getChildCount() > 0) ? (String) elem.getChild(0) : "";
        return new CollectionIdElement(value);
    }

    @Override
    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
