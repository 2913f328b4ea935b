package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding a date and time as text, e.g. "2010-03-01T09:00:00.000Z".
 */
public abstract class DateTimeElement extends StringElement {
    protected DateTimeElement(String value) {
        super(value);
    }
}
