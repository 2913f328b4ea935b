/*
 * Represents one attachment entry, built either from strings for a request or from a parsed XML
 * node, and exposes its values through the attachment-info getters. FileReference and
 * EstimatedDataSize are the required parts: the string factory refuses to build without them,
 * while the XML factory takes whatever child tags it finds. Every sub-element is stored in a final
 * field and also registered as a child of the container.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttachmentElement extends ContainerElement
        implements EASAttachmentInfo, TargetNamespace {
    public static final String ELEMENT_TAG = "Attachment";

    // required elements
    public final FileReferenceElement mFileReference;
    public final EstimatedDataSizeElement mEstimatedDataSize;

    // optional element
    public final ContentIdElement mContentId;
    public final ContentLocationElement mContentLocation;
    public final MethodElement mMethod;
    public final DisplayNameElement mDisplayName;
    public final IsInlineElement mIsInline;

    /**
     * Children are added in an order that differs from the field declarations, with DisplayName
     * first and IsInline last; optional arguments may be null and are handed to addChild as they
     * are.
     */
    private AttachmentElement (
            FileReferenceElement fileref, EstimatedDataSizeElement size,
            ContentIdElement cid, ContentLocationElement location,
            MethodElement method, DisplayNameElement name, IsInlineElement inline) {
        mDisplayName = name;
        addChild(mDisplayName);
        mFileReference = fileref;
        addChild(mFileReference);
        mMethod = method;
        addChild(mMethod);
        mEstimatedDataSize = size;
        addChild(mEstimatedDataSize);
        mContentId = cid;
        addChild(mContentId);
        mContentLocation = location;
        addChild(mContentLocation);
        mIsInline = inline;
        addChild(mIsInline);
    }

    public static AttachmentElement createInstance(
            String fileref, String size, String cid, String location,
            String method, String name, String is_inline) {
        AttachmentElement int_instance;
        FileReferenceElement int_fileref = FileReferenceElement.createInstance(fileref);
        EstimatedDataSizeElement int_attsize = EstimatedDataSizeElement.createInstance(size);
        // Both required values must convert. For example, a null size makes int_attsize null, so
        // the method prints both inputs to standard error and returns null without building any
        // optional part.
        if (int_fileref == null || int_attsize == null) {
            int_instance = null;
            System.err.println(String.format("Required: FileReference[%s], EstimatedDataSize[%s]",
                    fileref, size));
        } else {
            // Optional parts are converted only after the required check passes; any that cannot
            // be converted stays null and is passed to the constructor as null.
            ContentIdElement int_cid = ContentIdElement.createInstance(cid);
            ContentLocationElement int_location = ContentLocationElement.createInstance(location);
            MethodElement int_method = MethodElement.createInstance(method);
            DisplayNameElement int_name = DisplayNameElement.createInstance(name);
            IsInlineElement int_inline = IsInlineElement.createInstance(is_inline);
            int_instance = new AttachmentElement(
                    int_fileref, int_attsize, int_cid, int_location, int_method, int_name, int_inline);
        }
        return int_instance;
    }

    static AttachmentElement createInstance(Element attachment) {
        FileReferenceElement fileref = null;
        EstimatedDataSizeElement attsize = null;
        ContentIdElement cid = null;
        ContentLocationElement location = null;
        MethodElement method = null;
        DisplayNameElement name = null;
        IsInlineElement is_inline = null;
        // Walks the direct children and matches them by local tag name: unknown tags are skipped
        // and a repeated tag overwrites the earlier value. A non-element child makes the cast
        // throw ClassCastException, which propagates to the caller.
        for (int i = 0, j = attachment.getChildCount(); i < j; i++) {
            Element child = (Element)attachment.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("FileReference")) {
                fileref = FileReferenceElement.createInstance(child);
            } else if (child_tag.equals("EstimatedDataSize")) {
                attsize = EstimatedDataSizeElement.createInstance(child);
            } else if (child_tag.equals(ContentIdElement.ELEMENT_TAG)) {
                cid = ContentIdElement.createInstance(child);
            } else if (child_tag.equals("ContentLocation")) {
                location = ContentLocationElement.createInstance(child);
            } else if (child_tag.equals("Method")) {
                method = MethodElement.createInstance(child);
            } else if (child_tag.equals("DisplayName")) {
                name = DisplayNameElement.createInstance(child);
            } else if (child_tag.equals("IsInline")) {
                is_inline = IsInlineElement.createInstance(child);
            }
        }
        // There is no required-field check on this path, so an attachment that lacks FileReference
        // or EstimatedDataSize is still built with those fields null.
        return new AttachmentElement(fileref, attsize, cid, location, method, name, is_inline);
    }

    // implement EASAttachmentInfo
    @Override
    public String getContentId() {
        return (mContentId != null)? mContentId.value() : null;
    }

    @Override
    public String getContentLocation() {
        return (mContentLocation != null)? mContentLocation.value() : null;
    }

    @Override
    public String getDisplayName() {
        return (mDisplayName != null)? mDisplayName.value() : null;
    }

    @Override
    public int getMethod() {
        // When there is no Method element, this returns the regular-attachment method value rather
        // than failing.
        return (mMethod != null)? mMethod.enumValue() : MethodElement.REGULAR_ATTACHMENT.enumValue();
    }

    @Override
    public String getFileReference() {
        return mFileReference.value();
    }

    @Override
    public int getEstimatedDataSize() {
        // Parses the stored size text, so a non-numeric value throws NumberFormatException.
        return Integer.parseInt(mEstimatedDataSize.value());
    }

    @Override
    public boolean isInline() {
        // True only when an IsInline element exists and its text is "true" in any letter case, as
        // Boolean.parseBoolean decides.
        return (mIsInline != null)? Boolean.parseBoolean(mIsInline.value()) : false;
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
