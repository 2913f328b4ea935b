/*
 * Wraps the user's primary address as a Settings text element. The constructor is private, so
 * instances come only from the two createInstance methods.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The primary e-mail address of the user.
 */
public final class PrimarySmtpAddressElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "PrimarySmtpAddress";

    private PrimarySmtpAddressElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static PrimarySmtpAddressElement createInstance(String value) {
        // Any non-null string, including an empty one, gives an element.
        return (value != null) ? new PrimarySmtpAddressElement(value) : null;
    }

    public static PrimarySmtpAddressElement createInstance(Element element) {
        // An element with no children gives an element holding the empty string, not null, because
        // only null is turned away above.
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
