package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding a time zone as base64 text of its TIME_ZONE_INFORMATION structure.
 */
public abstract class TimezoneElement extends StringElement {
    protected TimezoneElement(String value) {
        super(value);
    }
}
