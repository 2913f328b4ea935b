/*
 * An empty element in the Search namespace: its presence alone carries the request, and it holds
 * no value or children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Asks the server to rebuild its cached search results.
 */
public final class RebuildResultsElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RebuildResults";

    /**
     * Takes no arguments; the tag name and namespace come from the overrides below.
     */
    public RebuildResultsElement() {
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
