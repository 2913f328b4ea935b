package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

/**
 * The root element of a request or response. Its namespace is the default namespace of the
 * request text, and the namespaces of declaredNamespaces() are declared on it with prefixes.
 */
public abstract class TopLevelElement extends ContainerElement {

    protected TopLevelElement() {
    }

    public StringBuffer makeupRequestXML(StringBuffer buffer, EASVersion version) {
        return makeupRequestXML(buffer, targetNamespace(), declaredNamespaces(), version, null);
    }

    @Override
    protected void startTag(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces) {
        buffer.append("<").append(fullName(defaultNamespace));
        buffer.append(" xmlns=\"").append(targetNamespace().uri()).append("\"");
        if (declaredNamespaces != null) {
            for (Namespace ns : declaredNamespaces) {
                buffer.append(" xmlns:").append(ns.prefix()).append("=\"").append(ns.uri()).append("\"");
            }
        }
        buffer.append(">");
    }
}
