package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding binary data, kept and written as base64 text.
 */
public abstract class BLOBElement extends BaseElement {
    protected final byte[] mValue;

    protected BLOBElement(byte[] value) {
        mValue = value;
    }

    public byte[] bytes() {
        return mValue;
    }

    public String value() {
        return mValue != null ? new String(mValue) : null;
    }
}
