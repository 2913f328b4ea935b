/*
 * Wraps the server id of a folder as string content, built either from text or from a parsed
 * element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The server's id of a folder.
 */
public final class ServerIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ServerId";

    public ServerIdElement(String value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static ServerIdElement createInstance(String value) {
        return (value != null) ? new ServerIdElement(value) : null;
    }

    public static ServerIdElement createInstance(Element element) {
        // With no children the value is "", so this overload never returns null; the first child
        // must be text or the cast throws.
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
