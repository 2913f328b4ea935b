/*
 * Represents one Response entry of a MoveItems reply, holding its status, its source message id
 * and its new destination message id. createInstance scans the entry's children and builds each
 * part through the matching element factory. The private constructor then stores the parts and
 * adds them as children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResponseElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Response";

    public final SrcMsgIdElement mSrcMsgId;
    public final StatusElement mStatus;
    public final DstMsgIdElement mDstMsgId;

    private ResponseElement(StatusElement status,
	    SrcMsgIdElement src_msg_id, DstMsgIdElement dst_msg_id) {
	mStatus = status;
	addChild(mStatus);
	mSrcMsgId = src_msg_id;
	addChild(mSrcMsgId);
	mDstMsgId = dst_msg_id;
	addChild(mDstMsgId);
    }

    /**
     * Unknown tags are ignored and any missing part stays null; if a tag appears twice, the last
     * one wins. A child that is not an Element throws ClassCastException, which
     * MoveItemsElement.createInstance catches.
     */
    static ResponseElement createInstance(Element doc) {
	DstMsgIdElement dst_msg_id = null;
	StatusElement status = null;
	SrcMsgIdElement src_msg_id = null;

	int count = doc.getChildCount();
	for (int index = 0; index < count; ++ index) {
	    Element child = (Element) doc.getChild(index);
	    String tag = child.getName();
	    if (tag.equals(SrcMsgIdElement.ELEMENT_TAG)) {
		src_msg_id = SrcMsgIdElement.createInstance(child);
	    }
	    else if (tag.equals(StatusElement.ELEMENT_TAG)) {
		status = StatusElement.createInstance(child);
	    }
	    else if (tag.equals(DstMsgIdElement.ELEMENT_TAG)) {
		dst_msg_id = DstMsgIdElement.createInstance(child);
	    }
	}
	return
		new ResponseElement(status, src_msg_id, dst_msg_id);
    }

    /**
     * Returns mStatus, which is null when the reply carried no Status child.
     */
    public StatusElement getStatus() {
        if (mStatus != null){
            return mStatus;
        }
        else {
            return null;
        }
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
