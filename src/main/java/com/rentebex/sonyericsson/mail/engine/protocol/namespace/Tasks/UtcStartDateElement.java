/*
 * Parses or builds a UTCStartDate element of the Tasks namespace as a DateTimeElement, reporting
 * TASKS as its namespace and UTCStartDate as its tag.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * &lt;UTCStartDate&gt;
 */
public final class UtcStartDateElement extends DateTimeElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "UTCStartDate";

    private UtcStartDateElement(String value) {
        super(value);
    }

    /**
     * Null input returns null; an empty or any other string is passed unchanged to the
     * DateTimeElement constructor.
     */
    public static UtcStartDateElement createInstance(String value) {
        if (value != null) {
            return new UtcStartDateElement(value);
        } else {
            return null;
        }
    }

    /**
     * The first child is read as text, or "" when there are no children.
     */
    public static UtcStartDateElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ?
                (String)element.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

}
