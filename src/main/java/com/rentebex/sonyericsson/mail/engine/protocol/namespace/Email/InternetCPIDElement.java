/*
 * Keeps a code page identifier as unparsed text rather than a number. It wraps the text of an
 * InternetCPID node and supplies its tag and namespace, and only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The code page of the original message.
 */
public final class InternetCPIDElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "InternetCPID";

    /**
     * The constructor is public, so callers may build one without createInstance and its null
     * check.
     */
    public InternetCPIDElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static InternetCPIDElement createInstance(String value) {
        return (value != null) ? new InternetCPIDElement(value) : null;
    }

    public static InternetCPIDElement createInstance(Element element) {
        // With no children the node gives an element holding "", since string elements do no
        // parsing.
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
