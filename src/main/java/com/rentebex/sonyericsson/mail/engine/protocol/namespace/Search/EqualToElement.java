/*
 * Pairs a document library LinkId with a Value as an EqualTo condition, which And or Or nodes take
 * as a child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * A condition that a property equals a value, e.g. a document library link.
 */
public final class EqualToElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "EqualTo";

    public EqualToElement(LinkIdElement linkId, ValueElement value) {
        // LinkId is added before Value, so the two children keep that order.
        addChild(linkId);
        addChild(value);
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
