/*
 * Represents the UTCDueDate element of the Tasks namespace as a DateTimeElement. Both factories
 * end in createInstance(String), which gives null for null and a new instance otherwise.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * &lt;UTCDueDate&gt;
 */
public final class UtcDueDateElement extends DateTimeElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "UTCDueDate";

    private UtcDueDateElement(String value) {
        super(value);
    }

    public static UtcDueDateElement createInstance(String value) {
        if (value != null) {
            return new UtcDueDateElement(value);
        } else {
            return null;
        }
    }

    /**
     * Takes the first child as text, using an empty string when the element has none, so an empty
     * element still produces an instance.
     */
    public static UtcDueDateElement createInstance(Element element) {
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
