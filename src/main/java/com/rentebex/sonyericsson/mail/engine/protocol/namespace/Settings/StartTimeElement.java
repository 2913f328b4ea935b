/*
 * Wraps a Settings StartTime value as a date-time element in the Settings namespace, built either
 * from a string or, through createInstance, from a parsed element's text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "StartTime";

    public StartTimeElement(final String startTime) {
        super(startTime);
    }

    /**
     * Takes the first child as the text, or the empty string when the element has no children, and
     * hands it to DateTimeElement without checking it here.
     */
    public static StartTimeElement createInstance(final Element element) {
        return new StartTimeElement(element.getChildCount() > 0 ?
                (String) element.getChild(0) : "");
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
