/*
 * Models a FolderHierarchy Changes list: an optional Count plus arrays of Add, Delete and Update
 * entries. createInstance walks the parsed kXML children once, hands each to the matching
 * element's createInstance by tag, and collects the results in Vectors that become arrays, so
 * entries keep document order within each kind. Both construction paths end in the private
 * constructor, which stores the fields and registers each with addChild.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ChangesElement extends ContainerElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "Changes";

	////////////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////////////
	public final CountElement mCount;
	public final AddElement[] mAdd;
	public final DeleteElement[] mDelete;
	public final UpdateElement[] mUpdate;

	/**
	 * Count and the three arrays are registered in this order; Count may be null, while
	 * createInstance never passes a null array.
	 */
	private ChangesElement(CountElement count, AddElement[] add,
						   DeleteElement[] delete, UpdateElement[] update) {
		// Count
		mCount = count;
		addChild(mCount);
		// Add
		mAdd = add;
		addChild(mAdd);
		// DELETE
		mDelete = delete;
		addChild(mDelete);
		// UPDATE
		mUpdate = update;
		addChild(mUpdate);
	}
	public ChangesElement(CountElement count,
							Vector<AddElement> add,
							Vector<DeleteElement> delete,
							Vector<UpdateElement> update){
		// Each Vector must be non-null; empty Vectors become zero-length arrays, not null.
		this(count,
			add.toArray(new AddElement[0]),
			delete.toArray(new DeleteElement[0]),
			update.toArray(new UpdateElement[0]));
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	public static ChangesElement createInstance(Element element) {
		Vector<AddElement> addVector = new Vector<AddElement>();
		Vector<DeleteElement> deleteVector = new Vector<DeleteElement>();
		Vector<UpdateElement> updateVector = new Vector<UpdateElement>();
		CountElement count = null;

		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			if (childName.equals(CountElement.ELEMENT_TAG)) {
				// A second Count replaces the first; Count stays null when absent or when its text
				// is not a number.
				count = CountElement.createInstance(childElement);
			}
			else if (childName.equals(AddElement.ELEMENT_TAG)) {
				addVector.add(AddElement.createInstance(childElement));
			}
			else if (childName.equals(DeleteElement.ELEMENT_TAG)) {
				deleteVector.add(DeleteElement.createInstance(childElement));
			}
			else if (childName.equals("Update")) {
				// Update is matched by its literal tag and other names are ignored. For three Add
				// children and one Delete, mAdd has length 3, mDelete length 1 and mUpdate length
				// 0, whatever the Count value says.
				updateVector.add(UpdateElement.createInstance(childElement));
			}
		}
		return new ChangesElement(count,
									addVector.toArray(new AddElement[0]),
									deleteVector.toArray(new DeleteElement[0]),
									updateVector.toArray(new UpdateElement[0]));
	}

	////////////////////////////////////////////////////////////////////////////
	// Implement the interface methods:
	//    - tagName();
	//	  - targetNamespace();
	////////////////////////////////////////////////////////////////////////////
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
