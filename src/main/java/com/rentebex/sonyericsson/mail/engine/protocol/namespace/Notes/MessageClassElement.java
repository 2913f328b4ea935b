/*
 * Wraps the message class of a note as a MessageClass string element in the notes namespace.
 * Instances come from a string or from a parsed element, and they are written into requests only
 * for protocol version 14.0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MessageClassElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MessageClass";

    private MessageClassElement(String message_class) {
        super(message_class);
    }

    /**
     * Returns null for a null message class, so callers can test the result to detect that it is
     * absent.
     */
    public static MessageClassElement createInstance(String message_class) {
        return (message_class != null) ? new MessageClassElement(message_class) : null;
    }

    /**
     * Reads the first child as text, falling back to an empty string, then delegates to the string
     * factory.
     */
    public static MessageClassElement createInstance(Element element) {
        String value = "";
        if (element.getChildCount() > 0) {
            value = (String) element.getChild(0);
        }
        return createInstance(value);
    }

    public StringBuffer makeupRequestXML(StringBuffer buf, 
            Namespace default_namespace,
            Namespace[] declared_namespaces, EASVersion version,
            BaseElement caller) {
        StringBuffer result = buf;
        // Below 14.0 nothing is appended and buf is returned as is.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            result = super.makeupRequestXML(buf, default_namespace, declared_namespaces, version, caller);
        }
        return result;
    }
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
