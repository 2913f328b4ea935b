/*
 * Builds an Or node of a search query from sub-conditions that are already built. Those
 * sub-conditions may be And or Or nodes themselves, so conditions nest into a tree.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Conditions of a Query that need not all hold. Null conditions are left out.
 */
public final class OrElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Or";

    /**
     * Arrays let several Class or CollectionId values go into one node; every other kind of
     * condition is limited to one per node.
     */
    public OrElement(AndElement and, OrElement or, ClassElement[] klass,
            CollectionIdElement[] collectionId, FreeTextElement freeText, EqualToElement equalTo,
            GreaterThanElement greaterThan, LessThanElement lessThan) {
        // Children are added in parameter order: nested And, Or, classes, collection ids, free
        // text, then the three comparisons.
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
