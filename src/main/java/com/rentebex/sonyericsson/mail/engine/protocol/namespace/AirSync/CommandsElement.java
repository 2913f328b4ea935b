/*
 * Models the AirSync Commands block, which groups Add, Delete, SoftDelete, Change and Fetch
 * entries. Each typed factory builds a block holding one kind of command and returns null for a
 * null or empty array, so a built request never carries an empty block. Parsing instead collects
 * every known child by tag into five lists, keeping document order within each kind.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CommandsElement extends ContainerElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "Commands";

	public static CommandsElement createInstance(AddElement[] add) {
		// For example, an empty AddElement array gives null, while a single Add gives a block
		// whose other four arrays are null.
		return (add != null && add.length > 0) ? new CommandsElement(add, null, null, null, null) : null;
	}
	public static CommandsElement createInstance(DeleteElement[] delete) {
		return (delete != null && delete.length > 0) ? new CommandsElement(null, delete, null, null, null) : null;
	}
	public static CommandsElement createInstance(SoftDeleteElement[] softDelete) {
		return (softDelete != null && softDelete.length > 0) ? new CommandsElement(null, null, softDelete, null, null) : null;
	}
	public static CommandsElement createInstance(ChangeElement[] change) {
		return (change != null && change.length > 0) ? new CommandsElement(null, null, null, change, null) : null;
	}
	public static CommandsElement createInstance(FetchElement[] fetch) {
		return (fetch != null && fetch.length > 0) ? new CommandsElement(null, null, null, null, fetch) : null;
	}
	public static CommandsElement createInstance(Element element) {
		Vector<AddElement> adds = new Vector<AddElement>();
		Vector<DeleteElement> deletes = new Vector<DeleteElement>();
		Vector<SoftDeleteElement> softDeletes = new Vector<SoftDeleteElement>();
		Vector<ChangeElement> changes = new Vector<ChangeElement>();
		Vector<FetchElement> fetches = new Vector<FetchElement>();

		// Unknown tags are skipped; entries of different kinds go into separate lists, so the
		// relative order between kinds is lost.
		for (int i = 0, count = element.getChildCount(); i < count; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals(AddElement.ELEMENT_TAG)) {
				adds.add(AddElement.createInstance(child));
			} else if (child_tag.equals("Delete")) {
				deletes.add(DeleteElement.createInstance(child));
			} else if (child_tag.equals("SoftDelete")) {
				softDeletes.add(SoftDeleteElement.createInstance(child));
			} else if (child_tag.equals(ChangeElement.ELEMENT_TAG)) {
				changes.add(ChangeElement.createInstance(child));
			} else if (child_tag.equals("Fetch")) {
				fetches.add(FetchElement.createInstance(child));
			}
		}
		// All five arrays are non-null here, though possibly empty. For example, two Add children
		// and one Fetch give mAdd of length 2, mFetch of length 1 and empty arrays for the rest.
		// The typed factories, by contrast, leave unused arrays null.
		return new CommandsElement(adds.toArray(new AddElement[0]), deletes.toArray(new DeleteElement[0]),
				softDeletes.toArray(new SoftDeleteElement[0]), changes.toArray(new ChangeElement[0]),
				fetches.toArray(new FetchElement[0]));
	}

	public final AddElement[] mAdd;
	public final DeleteElement[] mDelete;
	public final SoftDeleteElement[] mSoftDelete;
	public final ChangeElement[] mChange;
	public final FetchElement[] mFetch;

	private CommandsElement(AddElement[] add, DeleteElement[] delete, SoftDeleteElement[] softDelete, 
			ChangeElement[] change, FetchElement[] fetch) {
		// Children are registered in the fixed order Add, Delete, SoftDelete, Change, Fetch,
		// whatever their order in the parsed input.
		mAdd = add;
		addChild(mAdd);
		
		mDelete = delete;
		addChild(mDelete);
		
		mSoftDelete = softDelete;
		addChild(mSoftDelete);
		
		mChange = change;
		addChild(mChange);
		
		mFetch = fetch;
		addChild(mFetch);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
