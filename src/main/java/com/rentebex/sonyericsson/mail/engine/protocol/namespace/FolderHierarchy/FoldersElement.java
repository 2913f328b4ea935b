/*
 * Builds the folder list of a hierarchy response from a parsed kXML element: createInstance walks
 * the element's children, turns each matching one into a FolderElement, and hands the finished
 * array to the private constructor, which stores it and registers it as this element's children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Root of a GetHierarchy response: the list of folders.
 */
public final class FoldersElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Folders";

	public final FolderElement[] mFolder;

	private FoldersElement(FolderElement[] folder) {
		mFolder = folder;
		addChild(mFolder);
	}

	/**
	 * With no Folder children the array is empty, not null.
	 */
	public static FoldersElement createInstance(Element element) {
		Vector<FolderElement> folders = new Vector<FolderElement>();
		// Every child must be an Element or the cast throws; children whose name is not
		// FolderElement.ELEMENT_TAG are skipped, so three Folder children and one other give an
		// array of three, in document order.
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			Element childElement = (Element) element.getChild(i);
			if (childElement.getName().equals(FolderElement.ELEMENT_TAG)) {
				folders.add(FolderElement.createInstance(childElement));
			}
		}
		return new FoldersElement(folders.toArray(new FolderElement[0]));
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
