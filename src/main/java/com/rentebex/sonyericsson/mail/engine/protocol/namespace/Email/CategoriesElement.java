/*
 * Holds a list of CategoryElement values, built either from an array or from the Category children
 * of a Categories XML element. The values are kept both in a public field and as the container's
 * children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * This is the declaration element for an array of categories.
 */
public final class CategoriesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Categories";

    public final CategoryElement[] mCategory;

    public CategoriesElement(CategoryElement[] category) {
        mCategory = category;
        addChild(category);
    }

    /**
     * Null input gives null, and an empty array gives an element whose field is null. An array of
     * 1 to 300 entries is wrapped as given, while 301 or more entries give null.
     */
    public static CategoriesElement createInstance(CategoryElement[] category) {
        CategoriesElement instance = null;
        if (category != null) {
            int length = category.length;
            if (length == 0 ) {
                instance = new CategoriesElement(null);
            } else if ( length <= 300) {
                instance = new CategoriesElement(category);
            }
        }
        return instance;
    }

    public static CategoriesElement createInstance(Element element) {
        Vector<CategoryElement> categories = new Vector<CategoryElement>();
        int count = element.getChildCount();
        for (int i = 0; i < count; ++i) {
            // Only element nodes are examined, so text or whitespace nodes between categories are
            // skipped; other element tags are ignored.
            if (element.getType(i) == Element.ELEMENT) {
                Element child = (Element)element.getChild(i);
                String name = child.getName();
                if (name.equals(CategoryElement.ELEMENT_TAG)) {
                    categories.add(CategoryElement.createInstance(child));
                }
            }
        }
        // This path passes an empty array, not null, when no categories are found.
        return new CategoriesElement(categories.toArray(new CategoryElement[0]));
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
