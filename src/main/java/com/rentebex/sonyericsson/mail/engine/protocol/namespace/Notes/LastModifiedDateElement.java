/*
 * Wraps a note's last-modified timestamp as a LastModifiedDate date-time element in the notes
 * namespace. It can be built from a string or from a parsed element, and it is written into
 * requests only for protocol version 14.0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LastModifiedDateElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "LastModifiedDate";

    private LastModifiedDateElement(String timestamp) {
        super(timestamp);
    }

    /**
     * Returns null when the timestamp is null; any other string goes to the DateTimeElement
     * constructor as given.
     */
    public static LastModifiedDateElement createInstance(String timestamp) {
        return (timestamp != null) ? new LastModifiedDateElement(timestamp) : null;
    }

    /**
     * An element without children gives an empty timestamp string, which is then passed to the
     * string factory.
     */
    public static LastModifiedDateElement createInstance(Element element) {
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
        // For older versions the buffer is returned unchanged.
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
