/*
 * Wraps the device phone number as a Settings text element. It can be built directly, from a
 * string, or from the first child of a received element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The phone number of the device.
 */
public final class PhoneNumberElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "PhoneNumber";

    public PhoneNumberElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static PhoneNumberElement createInstance(String value) {
        // Any non-null string, including an empty one, gives an element.
        return (value != null) ? new PhoneNumberElement(value) : null;
    }

    public static PhoneNumberElement createInstance(Element element) {
        // An element with no children gives an element holding the empty string, not null, because
        // only null is turned away.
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
