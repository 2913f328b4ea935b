/*
 * Carries an address as text in the Autodiscover namespace. Its constructor is public, so a
 * request can be built straight from a caller's string.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/**
 * The e-mail address whose settings are asked for.
 */
public final class EmailAddressElement extends StringElement implements TargetNamespace {
    /**
     * The tag is spelled with a capital M, and this exact string is what the element writes.
     */
    public static final String ELEMENT_TAG = "EMailAddress";

    public EmailAddressElement(String value) {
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
