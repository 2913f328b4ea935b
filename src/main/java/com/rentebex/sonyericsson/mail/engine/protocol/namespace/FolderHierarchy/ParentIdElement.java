/*
 * Wraps a folder's parent id as string content, built either from text or from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of a folder's parent; "0" for the root.
 */
public final class ParentIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ParentId";

    public ParentIdElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static ParentIdElement createInstance(String value) {
        return (value != null) ? new ParentIdElement(value) : null;
    }

    public static ParentIdElement createInstance(Element element) {
        // A childless element becomes an empty string rather than null, so this overload never
        // returns null; a first child that is not text makes the cast throw.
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
