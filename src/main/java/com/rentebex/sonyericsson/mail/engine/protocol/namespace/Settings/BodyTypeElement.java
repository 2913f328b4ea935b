/*
 * Settings BodyType string element that offers two shared constants, Text and HTML, while parsing
 * always produces a fresh instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The BodyTypeElement class defines the EAS BodyType element for the Settings namespace.
 */
public final class BodyTypeElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodyType";

    public static final BodyTypeElement TEXT = new BodyTypeElement("Text");
    public static final BodyTypeElement HTML = new BodyTypeElement("HTML");

    /**
     * Package-private, so other Settings classes can build values beyond the two constants.
     */
    BodyTypeElement(String bodyType) {
        super(bodyType);
    }

    public static BodyTypeElement createInstance(Element element) {
        // Always creates a new object, never one of the constants, so a parsed "HTML" is not ==
        // HTML. A childless element gives empty text rather than null.
        return new BodyTypeElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
