/*
 * Parses one Search Result from a kXML element into its Class, LongId, CollectionId and
 * Properties. Each part is built by the matching element class's createInstance and kept both in a
 * public field and as a child. Class and CollectionId come from the AirSync classes, while LongId
 * and Properties come from this package.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * One item found by a Search. Fields of absent children stay null.
 */
public final class ResultElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Result";

    public final ClassElement mClass;
    public final LongIdElement mLongId;
    public final CollectionIdElement mCollectionId;
    public final PropertiesElement mProperties;

    /**
     * Each field is assigned and then passed to addChild in the same order: Class, LongId,
     * CollectionId, Properties.
     */
    private ResultElement(ClassElement klass, LongIdElement longId,
            CollectionIdElement collectionId, PropertiesElement properties) {
        mClass = klass;
        addChild(klass);
        mLongId = longId;
        addChild(longId);
        mCollectionId = collectionId;
        addChild(collectionId);
        mProperties = properties;
        addChild(properties);
    }

    public static ResultElement createInstance(Element element) {
        ClassElement klass = null;
        LongIdElement longId = null;
        CollectionIdElement collectionId = null;
        PropertiesElement properties = null;
        // Children are matched only on the name kXML reports, and tags not listed are skipped. A
        // tag that repeats keeps only its last occurrence, so two CollectionId children leave the
        // second one in mCollectionId.
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element) element.getChild(i);
            String tag = child.getName();
            if (tag.equals(ClassElement.ELEMENT_TAG)) {
                klass = ClassElement.createInstance(child);
            } else if (tag.equals(LongIdElement.ELEMENT_TAG)) {
                longId = LongIdElement.createInstance(child);
            } else if (tag.equals(CollectionIdElement.ELEMENT_TAG)) {
                collectionId = CollectionIdElement.createInstance(child);
            } else if (tag.equals(PropertiesElement.ELEMENT_TAG)) {
                properties = PropertiesElement.createInstance(child);
            }
        }
        return new ResultElement(klass, longId, collectionId, properties);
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
