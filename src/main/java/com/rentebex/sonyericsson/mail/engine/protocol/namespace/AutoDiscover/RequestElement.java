/*
 * Builds the Request body of an Autodiscover query from an address element and a schema element.
 * It is built for outgoing use and keeps no fields.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Asks for the settings of an e-mail address in the given response schema.
 */
public final class RequestElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Request";

    public RequestElement(EmailAddressElement emailAddress,
            AcceptableResponseSchemaElement acceptableResponseSchema) {
        // Neither argument is checked here; addChild is called for the address before the schema.
        addChild(emailAddress);
        addChild(acceptableResponseSchema);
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
