/*
 * Collects Category children into an array-backed container, either from an array supplied by the
 * caller or from a parsed XML node. Both routes end in the array factory, which returns null for a
 * null array or for one longer than 300 entries.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CategoriesElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Categories";

	public final CategoryElement mCategory[];

	@Override
	public final String tagName() {
		return ELEMENT_TAG;
	}

	private CategoriesElement(CategoryElement categories[]) {
		mCategory = categories;
		addChild(categories);
	}

	public static CategoriesElement createInstance(CategoryElement category[]) {
		// A zero-length array passes this check, so a node without Category children still yields
		// an element with an empty array.
		if (category != null && category.length <= 300)
			return new CategoriesElement(category);
	
		return null;
	}

	public static CategoriesElement createInstance(Element xml) {
		int i;
		Vector<CategoryElement> vector;
		Element element;
		String name;
		vector = new Vector<CategoryElement>();
		int j = xml.getChildCount();
		for (i = 0; i < j; i++) {
			// 2 = Node.ELEMENT
			if (xml.getType(i) == 2) {
				element = (Element) xml.getChild(i);
				name = element.getName();
				// Child elements with other names are skipped; a Category child always yields a
				// non-null element because its factory receives at least the empty string.
				if (name.equals("Category"))
					vector.add(CategoryElement.createInstance(element));
			}
		}

		CategoryElement[] arr = vector
				.toArray(new CategoryElement[0]);

		return createInstance(arr);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
