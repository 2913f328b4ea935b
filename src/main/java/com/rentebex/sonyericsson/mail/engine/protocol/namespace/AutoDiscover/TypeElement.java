/*
 * Reads a server's Type text from a parsed element. It returns the shared MOBILE_SYNC for that
 * exact value and a new instance for anything else.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The kind of a server; "MobileSync" gives the shared MOBILE_SYNC, so it can be compared by
 * identity.
 */
public final class TypeElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Type";

    public static final TypeElement MOBILE_SYNC = new TypeElement("MobileSync");

    private TypeElement(String value) {
        super(value);
    }

    public static TypeElement createInstance(Element element) {
        String value = (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        // equals is case sensitive, so "mobilesync" gets a new instance that fails identity checks
        // against MOBILE_SYNC. A childless element gives "" and likewise a new instance.
        return value.equals(MOBILE_SYNC.value()) ? MOBILE_SYNC : new TypeElement(value);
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
