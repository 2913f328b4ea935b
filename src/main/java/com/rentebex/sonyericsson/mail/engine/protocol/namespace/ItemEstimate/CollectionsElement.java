/*
 * Wraps an array of Collection entries as the Collections container of a request, exposing the
 * array through mCollection and registering it as the container's children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class CollectionsElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Collections";

    public final CollectionElement[] mCollection;

    public CollectionsElement(CollectionElement[] collection) {
        // The array reference is kept as passed, so later changes to its slots show through
        // mCollection.
        mCollection = collection;
        addChild(collection);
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
