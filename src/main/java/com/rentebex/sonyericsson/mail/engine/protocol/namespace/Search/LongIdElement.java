/*
 * Holds the string id of an item found by a search, read from a server response. The Element
 * factory takes the first child as text, or "" for an empty element, and passes it to the String
 * factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The id the server gives an item found by a search.
 */
public final class LongIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "LongId";

    /**
     * Private, so other code builds one only through the factories, which return null only for
     * null text.
     */
    private LongIdElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static LongIdElement createInstance(String value) {
        return (value != null) ? new LongIdElement(value) : null;
    }

    public static LongIdElement createInstance(Element element) {
        return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
