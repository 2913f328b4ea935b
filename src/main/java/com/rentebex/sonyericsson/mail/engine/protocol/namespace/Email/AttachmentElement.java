/*
 * Builds one attachment record, either from an Attachment XML element or from plain strings,
 * holding up to five optional parts: name, size, content id, method and display name. Each part is
 * kept both in a public field and among the container's children. The EASAttachmentInfo methods
 * read the fields back, supplying a default method when none is present.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * This is the declaration element for detailed information about an e-mail attachment.
 */
public final class AttachmentElement extends ContainerElement
implements EASAttachmentInfo, TargetNamespace {
    public static final String ELEMENT_TAG = "Attachment";

    public final AttMethodElement mAttMethod;
    public final AttSizeElement mAttSize;
    public final DisplayNameElement mDisplayName;
    public final AttNameElement mAttName;
    public final AttOidElement mContentId;

    /**
     * Any argument may be null; each is stored in its field and passed to addChild, in the order
     * method, size, display name, name, content id.
     */
    private AttachmentElement(AttNameElement attName, AttSizeElement attSize, AttOidElement oid, AttMethodElement method, DisplayNameElement displayName) {
        mAttMethod = method;
        addChild(method);
        mAttSize = attSize;
        addChild(attSize);
        mDisplayName = displayName;
        addChild(displayName);
        mAttName = attName;
        addChild(attName);
        mContentId = oid;
        addChild(oid);
    }

    /**
     * Null strings become null parts. A size that is null or not an integer also becomes null
     * through its factory, as does a method that is null or not a code from 1 to 6.
     */
    public AttachmentElement(String attName, String attSize, String oid, String method, String displayName) {
        this(attName != null ? new AttNameElement(attName) : null,
                AttSizeElement.createInstance(attSize),
                oid != null ? new AttOidElement(oid) : null,
                AttMethodElement.getInstance(method),
                displayName != null ? new DisplayNameElement(displayName) : null
        );
    }

    public static AttachmentElement createInstance(Element element) {
        AttNameElement attName = null;
        AttSizeElement attSize = null;
        AttOidElement oid = null;
        AttMethodElement method = null;
        DisplayNameElement displayName = null;

        int count = element.getChildCount();
        // Children are matched by tag name; unknown tags are skipped, and if a tag repeats the
        // last one wins.
        for (int i = 0; i < count; ++i) {
            Element child = (Element)element.getChild(i);
            String name = child.getName();
            if (name.equals(AttNameElement.ELEMENT_TAG)) {
                attName = AttNameElement.createInstance(child);
            } else if (name.equals(AttSizeElement.ELEMENT_TAG)) {
                attSize = AttSizeElement.createInstance(child);
            } else if (name.equals(AttOidElement.ELEMENT_TAG)) {
                oid = AttOidElement.createInstance(child);
            } else if (name.equals(AttMethodElement.ELEMENT_TAG)) {
                method = AttMethodElement.createInstance(child);
            } else if (name.equals(DisplayNameElement.ELEMENT_TAG)) {
                displayName = DisplayNameElement.createInstance(child);
            }
        }
        return new AttachmentElement(attName, attSize, oid, method, displayName);
    }

    // EASAttachmentInfo
    public String getContentId() {
        return mContentId != null ? mContentId.value() : null;
    }

    public String getContentLocation() {
        return null;
    }

    public String getDisplayName() {
        return mDisplayName != null ? mDisplayName.value() : null;
    }

    public int getMethod() {
        // Falls back to the REGULAR_ATTACHMENT code, 1, when no method was given or parsed.
        return mAttMethod != null ? mAttMethod.enumValue() : AttMethodElement.REGULAR_ATTACHMENT.enumValue();
    }

    public String getFileReference() {
        return mAttName.value();
    }

    public int getEstimatedDataSize() {
        // Parses the stored size text back to an int, so a size of 2048 returns 2048.
        return Integer.parseInt(mAttSize.value());
    }

    public boolean isInline() {
        // Identity comparison works because AttMethodElement hands out only its shared constants;
        // only method code 6 counts as inline.
        return mAttMethod == AttMethodElement.ATTACH_OLE;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
