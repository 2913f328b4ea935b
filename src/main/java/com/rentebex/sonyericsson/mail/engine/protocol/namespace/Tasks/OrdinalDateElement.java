/*
 * Holds an OrdinalDate as an unparsed string, created directly or from a parsed node, and has no
 * version override of its own.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of OrdinalDate element defined by Microsoft Exchange ActiveSync.
 */
public final class OrdinalDateElement extends DateTimeElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "OrdinalDate";

    private OrdinalDateElement(String value) {
        super(value);
    }

    // public methods of class OrdinalDateElement

    public static OrdinalDateElement createInstance(String value) {
        // Rejects only null; "" and malformed dates are stored as they stand.
        return (value == null) ? null : new OrdinalDateElement(value);
    }

    public static OrdinalDateElement createInstance(Element element) {
        // A node with no children still yields an element whose value is "".
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

}
