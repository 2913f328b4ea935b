/*
 * Groups Category entries into one container element. Parsing scans the node's children and keeps
 * only element children named Category, in document order. The resulting array goes to the
 * constructor, which stores it and passes it to ContainerElement through addChild.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Categories" element.
 *
 */
public final class CategoriesElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Categories";
	/**
	 * Holds the caller's array itself, not a copy, so later writes to that array show up here.
	 */
	public final CategoryElement[] mCategory;
	
	private CategoriesElement(CategoryElement[] category) {
		mCategory = category;
		addChild(category);
	}
	
	public static CategoriesElement createInstance(CategoryElement[] category) {
		return category != null ?
				new CategoriesElement(category) : null;
	}
	
	/**
	 * Never returns null, because no matches give an empty array. Whitespace text and other tags
	 * are skipped, so Category Work, then Other, then Category Home yields Work and then Home.
	 */
	public static CategoriesElement createInstance(Element element) {
		Vector<CategoryElement> categories = new Vector<CategoryElement>();
		for (int i = 0, cnt = element.getChildCount(); i < cnt; i++) {
			if (element.getType(i) != 2) /* Don't care about non-element node */
				continue;
			Element cEle = (Element) element.getChild(i);
			if (cEle.getName().equals(CategoryElement.ELEMENT_TAG)) {
				categories.add(CategoryElement.createInstance(cEle));
			}
		}
		return createInstance(categories.toArray(new CategoryElement[0]));
	}
	
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	public String tagName() {
		return ELEMENT_TAG;
	}
}
