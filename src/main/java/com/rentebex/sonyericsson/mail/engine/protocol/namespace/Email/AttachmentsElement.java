/*
 * Collects the Attachment children of an Attachments XML element into an array of
 * AttachmentElement. The array is stored in a public field and also registered as the container's
 * children. Callers receive the same array as EASAttachmentInfo entries.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * This is the declaration element for an array of attachments to an e-mail message.
 * Its children contain information about each attachment.
 */
public final class AttachmentsElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attachments";

    /**
     * Holds the attachments in document order; when built through the constructors shown, it may
     * be empty but is never null.
     */
    public final AttachmentElement[] mAttachment;

    private AttachmentsElement(AttachmentElement[] attachments) {
        mAttachment = attachments;
        addChild(attachments);
    }

    public AttachmentsElement(Vector<AttachmentElement> attachments) {
        this(attachments.toArray(new AttachmentElement[0]));
    }

    public EASAttachmentInfo[] getAttachmentInfos() {
        // Returns the stored array itself, not a copy, so changes made through it affect this
        // element.
        return mAttachment;
    }

    public static AttachmentsElement createInstance(Element element) {
        Vector<AttachmentElement> attachments = new Vector<AttachmentElement>();
        int count = element.getChildCount();
        for (int i = 0; i < count; ++i) {
            // Every child node is cast to Element, and only those tagged Attachment are kept;
            // others are ignored.
            Element child = (Element)element.getChild(i);
            String name = child.getName();
            if (name.equals(AttachmentElement.ELEMENT_TAG)) {
                attachments.add(AttachmentElement.createInstance(child));
            }
        }
        return new AttachmentsElement(attachments.toArray(new AttachmentElement[0]));
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
