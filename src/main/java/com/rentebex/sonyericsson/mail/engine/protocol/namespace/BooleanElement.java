/*
 * Stores a flag and writes it into requests as the digit 1 or 0 through its own makeupRequestXML.
 * It never takes BaseElement's self-closing path, because the content is never null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

/**
 * An element holding a flag. value() gives "true" or "false"; the request carries 1 or 0.
 */
public abstract class BooleanElement extends BaseElement {
    protected final boolean mValue;

    protected BooleanElement(boolean value) {
        mValue = value;
    }

    public String value() {
        return Boolean.toString(mValue);
    }

    public int intValue() {
        return mValue ? 1 : 0;
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        startTag(buffer, defaultNamespace, declaredNamespaces);
        // intValue maps true to 1 and false to 0. value() is not used here, so "true" or "false"
        // appear only through toString.
        buffer.append(intValue());
        endTag(buffer, defaultNamespace);
        return buffer;
    }
}
