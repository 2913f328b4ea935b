/*
 * Holds the Folders list of a Ping element and lets callers walk it as an Enumeration.
 * createInstance turns a parsed Folders node into an array of the nested FolderElement, whose
 * string value is the folder's text; the public constructor accepts any element array. The cursor
 * mNextFolderIndex is shared by hasMoreElements and nextElement. It starts at zero and is only
 * ever incremented, so each object can be enumerated once.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import java.util.Enumeration;
import java.util.Vector;

import org.kxml2.kdom.Element;

public final class FoldersElement extends ContainerElement implements TargetNamespace, Enumeration<FoldersElement.FolderElement> {

    // constants
    public static final String ELEMENT_TAG = "Folders";

    // nested Folder element
    public static final class FolderElement extends StringElement implements TargetNamespace {

        // constants
        public static final String ELEMENT_TAG = "Folder";

        private FolderElement(String id) {
            super(id);
        }

        public static FolderElement createInstance(Element folder) {
            // Takes the first child node as the folder text, so an empty Folder element yields the
            // empty string.
            return new FolderElement((folder.getChildCount() > 0)? (String)folder.getChild(0) : "");
        }

        // methods (Namepsace)
        public Namespace targetNamespace() {
            return TARGET_NAMESPACE;
        }

        // methods (Tag)
        public String tagName() {
            return "Folder";
        }

    }

    // members
    public final BaseElement[] mFolder;
    private int mNextFolderIndex;

    public FoldersElement(BaseElement[] folder) {
        mFolder = folder;
        addChild(folder);
        mNextFolderIndex = 0;
    }

    static FoldersElement createInstance(Element folders) {

        Vector<FolderElement> folder_element_vector = new Vector<FolderElement>();

        // Keeps only children tagged Folder, in document order, and skips other tags. Each child
        // is cast to Element, so the node must hold only element children.
        for (int i = 0, j = folders.getChildCount(); i < j; ++i) {

            Element folder_element = (Element)folders.getChild(i);

            String folder_tag = folder_element.getName();

            if (folder_tag.equals(FolderElement.ELEMENT_TAG)) {
                folder_element_vector.add(FolderElement.createInstance(folder_element));
            }
        }

        FolderElement[] folder_element_array = folder_element_vector.toArray(new FolderElement[0]);

        return new FoldersElement(folder_element_array);
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "Folders";
    }

    public int size() {
        return mFolder.length;
    }

    // method (Enumeration)
    public boolean hasMoreElements() {
        return (mNextFolderIndex < mFolder.length);
    }

    public FolderElement nextElement() {
        // Casts each entry to the nested FolderElement, so enumeration works only on arrays of
        // that type, as createInstance builds. Calling this past the end throws
        // ArrayIndexOutOfBoundsException.
        return (FolderElement)mFolder[mNextFolderIndex++];
    }
}
