/*
 * Wraps the text of a MIMEData node as a string element and supplies its tag and namespace. The
 * content is passed as given, and only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The full MIME content of a message.
 */
public final class MIMEDataElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MIMEData";

    /**
     * The constructor is public, so a caller can build one directly without the null check in
     * createInstance.
     */
    public MIMEDataElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static MIMEDataElement createInstance(String value) {
        return (value != null) ? new MIMEDataElement(value) : null;
    }

    public static MIMEDataElement createInstance(Element element) {
        // Only the first child is read, so the content must arrive as one text child. With no
        // children "" is wrapped.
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
