/*
 * Wraps a note's subject as a Subject string element in the notes namespace. It is created from a
 * string or from a parsed element, and it is written into requests only when the protocol version
 * is 14.0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubjectElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Subject";

    private SubjectElement(String subject) {
        super(subject);
    }

    /**
     * A null subject gives null instead of an element.
     */
    public static SubjectElement createInstance(String subject) {
        return (subject != null) ? new SubjectElement(subject) : null;
    }

    /**
     * Takes the first child as the subject text, or an empty string when the element has no
     * children.
     */
    public static SubjectElement createInstance(Element element) {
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
        // For earlier versions the buffer is returned unchanged.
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
