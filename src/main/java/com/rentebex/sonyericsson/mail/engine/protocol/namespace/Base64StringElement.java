package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding binary data as base64 text.
 */
public abstract class Base64StringElement extends StringElement {
    protected Base64StringElement(String value) {
        super(value);
    }
}
