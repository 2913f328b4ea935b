/*
 * Wraps search text as a FreeText element for And or Or conditions. The public constructor takes
 * the text as given. The String factory maps null to null, and the Element factory reads the first
 * child, or "" when there is none.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The words to search for.
 */
public final class FreeTextElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "FreeText";

    public FreeTextElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static FreeTextElement createInstance(String value) {
        // An empty string is not filtered here; it still yields an element.
        return (value != null) ? new FreeTextElement(value) : null;
    }

    public static FreeTextElement createInstance(Element element) {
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
