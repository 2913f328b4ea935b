/*
 * Wraps the hierarchy sync key as string content, built either from text or from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The synchronization state of the folder hierarchy; "0" asks for the whole hierarchy.
 */
public final class SyncKeyElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SyncKey";

    /**
     * Public, unlike some sibling elements, so request code can build a key such as "0" directly.
     */
    public SyncKeyElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static SyncKeyElement createInstance(String value) {
        return (value != null) ? new SyncKeyElement(value) : null;
    }

    public static SyncKeyElement createInstance(Element element) {
        // A childless element gives an empty key rather than null; the first child must be text or
        // the cast throws.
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
