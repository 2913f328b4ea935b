/*
 * Groups the three ids of one move (source message, source folder and destination folder) into a
 * Move container element in the move namespace, keeping each one in a public field.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class MoveElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Move";

    public final SrcMsgIdElement mSrcMsgId;
    public final SrcFldIdElement mSrcFldId;
    public final DstFldIdElement mDstFldId;

    /**
     * The children are added in a fixed order: source message, then source folder, then
     * destination folder.
     */
    public MoveElement(SrcMsgIdElement src_msg_id,
	    SrcFldIdElement src_fld_id, DstFldIdElement dst_fld_id) {
	mSrcMsgId = src_msg_id;
	addChild(mSrcMsgId);
	mSrcFldId = src_fld_id;
	addChild(mSrcFldId);
	mDstFldId = dst_fld_id;
	addChild(mDstFldId);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
