/*
 * Passes the text of a GlobalObjId node as given to a Base64StringElement and supplies its tag and
 * namespace. Only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Base64StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The base64 identifier of the meeting of a meeting request.
 */
public final class GlobalObjIdElement extends Base64StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "GlobalObjId";

    /**
     * The constructor is private, so instances come only from the two factories below.
     */
    private GlobalObjIdElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static GlobalObjIdElement createInstance(String value) {
        return (value != null) ? new GlobalObjIdElement(value) : null;
    }

    public static GlobalObjIdElement createInstance(Element element) {
        // An empty node passes "", which gives an instance rather than null, since no content
        // check is made here.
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
