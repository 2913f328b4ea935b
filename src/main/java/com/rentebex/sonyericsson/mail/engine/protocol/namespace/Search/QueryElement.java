package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * What a Search looks for: free text for the GAL, or the conditions of a mailbox or document
 * library search. Null conditions are left out.
 */
public final class QueryElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Query";

    public QueryElement(String freeText) {
        this(null, null, null, null, new FreeTextElement(freeText), null, null, null);
    }

    public QueryElement(AndElement and, OrElement or, ClassElement[] klass,
            CollectionIdElement[] collectionId, FreeTextElement freeText, EqualToElement equalTo,
            GreaterThanElement greaterThan, LessThanElement lessThan) {
        addChild(and);
        addChild(or);
        addChild(klass);
        addChild(collectionId);
        addChild(freeText);
        addChild(equalTo);
        addChild(greaterThan);
        addChild(lessThan);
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
