/*
 * Holds the text of a Hash XML element as a string value; createInstance reads it, and tagName and
 * targetNamespace identify the element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class HashElement extends StringElement implements TargetNamespace {
    /** The mailbox's hash. Non Nestable
     * An element without content yields an empty hash.
     */
    public static final String ELEMENT_TAG = "Hash";

    HashElement(String hash) {
        super(hash);
    }

    /**
     * The first child is cast to String, so it has to be a text node.
     */
    public static HashElement createInstance(Element ele) {
        return new HashElement(ele.getChildCount() > 0 ?
                               (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
