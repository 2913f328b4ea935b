/*
 * Holds one template id string in the RIGHTS_MANAGEMENT namespace. The Element factory takes the
 * first child as text, or "" when there is none, and passes it to the String factory, which
 * returns null only for null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The rights management template to protect a message with.
 */
public final class TemplateIDElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "TemplateID";

    private TemplateIDElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static TemplateIDElement createInstance(String value) {
        return (value != null) ? new TemplateIDElement(value) : null;
    }

    public static TemplateIDElement createInstance(Element element) {
        // An empty TemplateID element gives an element whose value is "", not null.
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
