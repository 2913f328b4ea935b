/*
 * Wraps the destination folder id of one move as a string element tagged DstFldId in the move
 * namespace, which it takes from TargetNamespace; MoveElement adds it as its last child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

public final class DstFldIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "DstFldId";

    public DstFldIdElement(String destination_folder_id) {
        super(destination_folder_id);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
