package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding a URI as text.
 */
public abstract class URIElement extends StringElement {
    protected URIElement(String value) {
        super(value);
    }
}
