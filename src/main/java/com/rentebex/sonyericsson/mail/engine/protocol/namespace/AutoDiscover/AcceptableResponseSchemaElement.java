/*
 * Offers one shared instance carrying the Autodiscover response schema string. The private
 * constructor makes this constant the only way to obtain the element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.EAS;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/**
 * The schema the response is to follow.
 */
public final class AcceptableResponseSchemaElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AcceptableResponseSchema";

    /**
     * The schema text comes from EAS.AUTODISCOVER_SCHEMA, so changing that constant changes what
     * every request built with this instance asks for.
     */
    public static final AcceptableResponseSchemaElement AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006 =
            new AcceptableResponseSchemaElement(EAS.AUTODISCOVER_SCHEMA);

    private AcceptableResponseSchemaElement(String value) {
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
