package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding a decimal number.
 */
public abstract class IntegerElement extends BaseElement {
    protected final int mValue;

    protected IntegerElement(int value) {
        mValue = value;
    }

    public String value() {
        return Integer.toString(mValue);
    }

    /** What the value means, or null. */
    protected String description() {
        return null;
    }

    @Override
    public String toString() {
        String description = description();
        return (description == null) ? super.toString() : super.toString() + " (" + description + ")";
    }
}
