/*
 * Base for elements whose content is a single string, stored at construction and returned
 * unchanged by value().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding text.
 */
public abstract class StringElement extends BaseElement {
    protected final String mValue;

    protected StringElement(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
