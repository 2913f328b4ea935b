package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

/**
 * An element of a request or response. makeupRequestXML writes it as XML text: an element in the
 * default namespace goes without a prefix, any other with its namespace's prefix, declared on the
 * element unless the top-level element declares it.
 */
public abstract class BaseElement {

    /** Nesting level, set while a container renders toString. */
    protected int mDepth;

    protected abstract Namespace targetNamespace();

    protected abstract String tagName();

    /** The text content of the element, or null for none. */
    protected abstract String value();

    /** The namespaces that the top-level element declares with prefixes. */
    public Namespace[] declaredNamespaces() {
        return null;
    }

    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        String value = value();
        if (value == null) {
            startTag(buffer, defaultNamespace, declaredNamespaces);
            return buffer.insert(buffer.length() - 1, "/");
        }
        startTag(buffer, defaultNamespace, declaredNamespaces);
        appendEscaped(buffer, value);
        endTag(buffer, defaultNamespace);
        return buffer;
    }

    /** The tag name, prefixed unless the element is in the default namespace. */
    protected String fullName(Namespace defaultNamespace) {
        Namespace ns = targetNamespace();
        return ns == defaultNamespace ? tagName() : ns.prefix() + ":" + tagName();
    }

    protected void startTag(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces) {
        buffer.append("<").append(fullName(defaultNamespace));
        Namespace ns = targetNamespace();
        if (ns != defaultNamespace && !contains(declaredNamespaces, ns)) {
            buffer.append(" xmlns:").append(ns.prefix()).append("=\"").append(ns.uri()).append("\"");
        }
        buffer.append(">");
    }

    protected void endTag(StringBuffer buffer, Namespace defaultNamespace) {
        buffer.append("</").append(fullName(defaultNamespace)).append(">");
    }

    static boolean contains(Namespace[] namespaces, Namespace ns) {
        if (namespaces != null) {
            for (Namespace n : namespaces) {
                if (n == ns) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void appendEscaped(StringBuffer buffer, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '&': buffer.append("&amp;"); break;
                case '"': buffer.append("&quot;"); break;
                default: buffer.append(c);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mDepth; ++i) sb.append("   ");
        return sb.append(tagName()).append(": ").append(value()).toString();
    }
}
