/*
 * Holds the text of a single Category tag, the entry type that CategoriesElement collects. The
 * string factory turns null into null. The node factory takes the first child, or "" when there is
 * none.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Category" element.
 *
 */
public final class CategoryElement extends StringElement implements TargetNamespace {
	public final static String ELEMENT_TAG = "Category";
	
	private CategoryElement(String value) {
		super(value);
	}
	
	public static CategoryElement createInstance(String value) {
		return value != null ?
				new CategoryElement(value) : null;
	}
	
	/**
	 * Because "" replaces a missing child, this never returns null, so the array built by
	 * CategoriesElement holds no null entries.
	 */
	public static CategoryElement createInstance(Element element) {
		int childCount = element.getChildCount();
		String value = (childCount > 0) ?
				(String) element.getChild(0) : "";
		return createInstance(value);
	}
	
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	public String tagName() {
		return ELEMENT_TAG;
	}
}
