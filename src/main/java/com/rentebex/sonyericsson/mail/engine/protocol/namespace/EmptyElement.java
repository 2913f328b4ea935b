package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

/**
 * An element without content, whose presence is its value: value() gives "true".
 */
public abstract class EmptyElement extends BaseElement {
    protected EmptyElement() {
    }

    public String value() {
        return "true";
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        return buffer.append("<").append(fullName(defaultNamespace)).append("/>");
    }
}
