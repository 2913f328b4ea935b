/*
 * Holds the server id of the item to move as a SrcMsgId string element in the move namespace. It
 * is used both in Move requests and when parsing Response entries.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SrcMsgIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SrcMsgId";

    public SrcMsgIdElement(String source_server_id) {
        super(source_server_id);
    }

    /**
     * Takes the first child as the id text, or an empty string when the element has no children.
     */
    public static SrcMsgIdElement createInstance(Element input) {
        String value = "";
        if (input.getChildCount() > 0) {
            value = (String) input.getChild(0);
        }
        return new SrcMsgIdElement(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
