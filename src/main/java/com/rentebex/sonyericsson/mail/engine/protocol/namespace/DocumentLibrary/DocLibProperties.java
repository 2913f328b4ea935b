/*
 * Builds a DocLibProperties from a parsed properties element by walking its children once and
 * filling one public field per recognised tag. Each tag is matched against the ELEMENT_TAG
 * constant of an element class, and that class's createInstance(Element) factory converts the
 * child's first text node into the typed value. Fields begin null, so a missing or unparsable
 * property shows up as null rather than as a default.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import org.kxml2.kdom.Element;

public class DocLibProperties {

    public LinkIdElement mLinkId = null; // URI
    public DisplayNameElement mDisplayName = null; // String
    public IsFolderElement mIsFolder = null; // Boolean

    public CreationDateElement mCreationDate = null; // DateTime
    public LastModifiedDateElement mLastModifiedDate = null; // DateTime

    public IsHiddenElement mIsHidden = null; // Boolean
    public ContentLengthElement mContentLength = null; // Integer
    public ContentTypeElement mContentType = null; // String

    /**
     * Constructor for class use only.
     */
    private DocLibProperties() {
    }

    /**
     * Constructor for class use only.
     */
    private DocLibProperties(LinkIdElement linkId,
                             DisplayNameElement displayName, IsFolderElement isFolder,
                             CreationDateElement creationDate, LastModifiedDateElement lastModifiedDate,
                             IsHiddenElement isHidden, ContentLengthElement contentLength,
                             ContentTypeElement contentType) {
        // Assign class members
        mLinkId = linkId;
        mDisplayName = displayName;
        mIsFolder = isFolder;
        mCreationDate = creationDate;
        mLastModifiedDate = lastModifiedDate;
        mIsHidden = isHidden;
        mContentLength = contentLength;
        mContentType = contentType;
    }

    public static DocLibProperties createInstance(Element properties) {
        // Prepare properties values
        DocLibProperties doc = new DocLibProperties();

        // Process properties values
        int j = properties.getChildCount();
        for (int i = 0; i < j; i++) {
            // Every child must be a DOM Element, because the cast fails on any text or other node
            // placed directly under the properties element.
            Element child = (Element) properties.getChild(i);
            // Get the tag or property name of the child element,
            // e.g. a LinkId, DisplayName, IsFolder...Etc tag.
            String child_tag = child.getName();

            // Tags are compared case-sensitively; an unrecognised tag falls through every branch
            // and is skipped, and a repeated tag replaces the earlier value.
            if (child_tag.equals(LinkIdElement.ELEMENT_TAG)) {
                doc.mLinkId = LinkIdElement.createInstance(child);
            } else if (child_tag.equals(DisplayNameElement.ELEMENT_TAG)) {
                doc.mDisplayName = DisplayNameElement.createInstance(child);
            } else if (child_tag.equals(IsFolderElement.ELEMENT_TAG)) {
                // IsFolder and IsHidden read their text as an integer, so "2" gives true and "0"
                // gives false, while empty or non-numeric text leaves the field null.
                doc.mIsFolder = IsFolderElement.createInstance(child);
            } else if (child_tag.equals(CreationDateElement.ELEMENT_TAG)) {
                doc.mCreationDate = CreationDateElement.createInstance(child);
            } else if (child_tag.equals(LastModifiedDateElement.ELEMENT_TAG)) {
                doc.mLastModifiedDate = LastModifiedDateElement.createInstance(child);
            } else if (child_tag.equals(IsHiddenElement.ELEMENT_TAG)) {
                doc.mIsHidden = IsHiddenElement.createInstance(child);
            } else if (child_tag.equals(ContentLengthElement.ELEMENT_TAG)) {
                // ContentLength likewise returns null for empty or non-integer text such as "12k".
                doc.mContentLength = ContentLengthElement.createInstance(child);
            } else if (child_tag.equals(ContentTypeElement.ELEMENT_TAG)) {
                doc.mContentType = ContentTypeElement.createInstance(child);
            }
        }

        // Returned even when no child matched, in which case all eight fields are null.
        return doc;
    }
}
