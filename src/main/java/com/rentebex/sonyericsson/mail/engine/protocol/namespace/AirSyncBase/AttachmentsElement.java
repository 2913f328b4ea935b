/*
 * Holds the list of attachment entries for a message and hands them out as attachment-info
 * objects. It is built either from a Vector of entries or by collecting each Attachment child of a
 * parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class AttachmentsElement
        extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attachments";

    public final AttachmentElement[] mAttachment;

    private AttachmentsElement(AttachmentElement[] attachment) {
        mAttachment = attachment;
        addChild(mAttachment);
    }

    public static AttachmentsElement createInstance(Vector<AttachmentElement> atts) {
        // A null or empty Vector yields null, so this path never produces an empty container.
        return (atts == null || atts.size() <= 0)? null :
                new AttachmentsElement(atts.toArray(new AttachmentElement[0]));
    }

    public EASAttachmentInfo[] getAttachmentInfos() {
        // Returns the stored array itself, not a copy; it can be returned as EASAttachmentInfo[]
        // because each entry implements that interface.
        return mAttachment;
    }

    public static AttachmentsElement createInstance(Element attachment_list) {
        Vector<AttachmentElement> att_list = new Vector<AttachmentElement>();
        AttachmentsElement int_instance;
        // A non-element child, whether here or inside an attachment, throws ClassCastException,
        // and the whole list is then discarded and null returned. A node with no Attachment
        // children still gives an empty, non-null container.
        try {
            for (int i = 0, j = attachment_list.getChildCount(); i < j; i++) {
                Element child = (Element)attachment_list.getChild(i);
                if (child.getName().equals(AttachmentElement.ELEMENT_TAG)) {
                    att_list.add(AttachmentElement.createInstance(child));
                }
            }
            int_instance = new AttachmentsElement(att_list.toArray(new AttachmentElement[0]));
        } catch (ClassCastException ex) {
            // wrong element
            int_instance = null;
        }
        return int_instance;
    }

    public static boolean matches(Element element) {
        // The namespace must equal the target namespace value followed by a colon.
        return element.getName().equals(ELEMENT_TAG) &&
                element.getNamespace().equals(TARGET_NAMESPACE.value() + ":");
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
