package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

/**
 * An element whose text is written as a CDATA section.
 */
public abstract class CDATAElement extends StringElement {
    protected CDATAElement(String value) {
        super(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        if (mValue == null) {
            return super.makeupRequestXML(buffer, defaultNamespace, declaredNamespaces, version, parent);
        }
        startTag(buffer, defaultNamespace, declaredNamespaces);
        // "]]>" cannot stand inside a section: it is split across two.
        buffer.append("<![CDATA[").append(mValue.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        endTag(buffer, defaultNamespace);
        return buffer;
    }
}
