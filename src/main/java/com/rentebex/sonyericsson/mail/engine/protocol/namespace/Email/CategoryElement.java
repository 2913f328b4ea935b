/*
 * Wraps the text of a single Category element as a string element in the email target namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * This is the declaration element for a single category.
 * It is generally included in a categories element.
 */
public final class CategoryElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Category";

    public CategoryElement(String value) {
        super(value);
    }
 
    /**
     * Returns null only for null input; any other string, even an empty one, becomes an element.
     */
    public static CategoryElement createInstance(String value) {
        if (value != null) {
            return new CategoryElement(value);
        }
        return null;
    }

    /**
     * Always builds an element, using the empty string when the XML element has no children.
     */
    public static CategoryElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return new CategoryElement(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
