package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

/**
 * An element holding one of a set of numbered values; subclasses keep the values as shared
 * instances.
 */
public abstract class EnumerationElement extends BaseElement {
    private final int mValue;
    private final String mDescription;

    protected EnumerationElement(int value, String description) {
        mValue = value;
        mDescription = description;
    }

    public int enumValue() {
        return mValue;
    }

    public String value() {
        return Integer.toString(mValue);
    }

    protected String description() {
        return mDescription;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + description() + ")";
    }
}
