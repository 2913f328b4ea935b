/*
 * Holds the server id an item has after a move, as a DstMsgId string element in the move
 * namespace; it can be built directly or by parsing a Response child element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DstMsgIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "DstMsgId";

    public DstMsgIdElement(String new_server_id) {
        super(new_server_id);
    }

    /**
     * Uses the element's first child as the id text, or an empty string when the element has no
     * children.
     */
    public static DstMsgIdElement createInstance(Element input) {
        String value = "";
        if (input.getChildCount() > 0) {
            value = (String) input.getChild(0);
        }
        return new DstMsgIdElement(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
