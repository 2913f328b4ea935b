/*
 * Wraps the source folder id of a move as a string element tagged SrcFldId in the move namespace;
 * MoveElement places it between the source message id and the destination folder id.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

public final class SrcFldIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SrcFldId";

    public SrcFldIdElement(String source_folder_id) {
        super(source_folder_id);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
