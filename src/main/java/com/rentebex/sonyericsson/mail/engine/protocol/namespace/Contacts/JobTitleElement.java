/*
 * Wraps a contact's job title as text in a StringElement, made from a string or from a parsed kXML
 * element; null input returns null rather than an element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * JobTitle element
 *     Maintained in "Contacts" namespace
 */
public final class JobTitleElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "JobTitle";

    private JobTitleElement(String data) {
        super(data);
    }

    public static JobTitleElement createInstance(String data) {
        return (data != null) ? new JobTitleElement(data) : null;
    }

    public static JobTitleElement createInstance(Element element) {
        // Only the first child node is used, cast to String; an empty element becomes "", and a
        // nested element in first position raises ClassCastException.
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
