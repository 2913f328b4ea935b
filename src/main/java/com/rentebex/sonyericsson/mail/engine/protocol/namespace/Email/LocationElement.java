/*
 * Wraps the text of a Location node unchanged in a string element and supplies its tag and
 * namespace. Only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Where the meeting of a meeting request takes place.
 */
public final class LocationElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Location";

    /**
     * The constructor is private, so instances come only from the two factories.
     */
    private LocationElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static LocationElement createInstance(String value) {
        return (value != null) ? new LocationElement(value) : null;
    }

    public static LocationElement createInstance(Element element) {
        // An empty node yields a Location holding "", not null.
        return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
