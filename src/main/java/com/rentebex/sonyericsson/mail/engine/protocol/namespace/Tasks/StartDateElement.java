/*
 * Represents a StartDate element of the Tasks namespace as a DateTimeElement. It is created
 * through createInstance(Element), which reads the first child as text, or through
 * createInstance(String), which builds the instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * &lt;StartDate&gt;
 */
public final class StartDateElement extends DateTimeElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "StartDate";

    private StartDateElement(String value) {
        super(value);
    }

    public static StartDateElement createInstance(String value) {
        if (value != null) {
            return new StartDateElement(value);
        } else {
            return null;
        }
    }

    /**
     * An element with no children supplies an empty string, so parsing yields an instance rather
     * than null.
     */
    public static StartDateElement createInstance(Element element) {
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
