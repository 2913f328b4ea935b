package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding a date and time in compact form, e.g. "20100301T090000Z".
 */
public abstract class FileTimeElement extends StringElement {
    protected FileTimeElement(String value) {
        super(value);
    }
}
