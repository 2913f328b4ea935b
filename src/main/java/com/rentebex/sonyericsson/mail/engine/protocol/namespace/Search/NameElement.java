/*
 * Offers three fixed NameElement instances, one per kind of store, and no way to make others
 * because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/**
 * The store to search, one of the shared constants below.
 */
public final class NameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Name";

    /**
     * Because the set is closed, code can compare by reference; PropertiesElement checks its
     * static sName with == against these constants.
     */
    public static final NameElement MAILBOX = new NameElement("Mailbox");
    public static final NameElement GAL = new NameElement("GAL");
    public static final NameElement DOCUMENT_LIBRARY = new NameElement("DocumentLibrary");

    private NameElement(String value) {
        super(value);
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
