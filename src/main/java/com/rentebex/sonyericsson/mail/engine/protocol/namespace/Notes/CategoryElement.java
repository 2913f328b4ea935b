/*
 * Wraps one category name of a note as a Category string element in the notes namespace. It can be
 * created from a string or from a parsed element, and it is written into requests only for
 * protocol version 14.0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CategoryElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Category";

    private CategoryElement(String category) {
        super(category);
    }

    /**
     * A null category gives null rather than an element.
     */
    public static CategoryElement createInstance(String category) {
        return (category != null) ? new CategoryElement(category) : null;
    }

    /**
     * Uses the first child as text, or an empty string when there is none, then goes through the
     * string factory's null check.
     */
    public static CategoryElement createInstance(Element element) {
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
        // For earlier versions the buffer is returned as passed.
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
