/*
 * Wraps one of the user's addresses as a Settings text element. The constructor is private, so
 * instances come only from the two createInstance methods.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * An e-mail address of the user.
 */
public final class SMTPAddressElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SMTPAddress";

    private SMTPAddressElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static SMTPAddressElement createInstance(String value) {
        // Any non-null string, including an empty one, gives an element.
        return (value != null) ? new SMTPAddressElement(value) : null;
    }

    public static SMTPAddressElement createInstance(Element element) {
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
