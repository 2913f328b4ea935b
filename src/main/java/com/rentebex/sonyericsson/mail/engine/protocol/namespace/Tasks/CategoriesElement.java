package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Implementation of Categories element defined by Microsoft Exchange ActiveSync.
 */
public final class CategoriesElement extends ContainerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Categories";

    // public constants of class CategoriesElement
    public final CategoryElement[] mCategory;

    private CategoriesElement(CategoryElement[] category) {
        // The field holds the array passed in, not a copy, so later changes to that array show
        // through mCategory.
        mCategory = category;

        addChild(category);
    }

    // public methods of class CategoriesElement
    /**
     * a category array larger than 300 elements are considered as wrong,
     * it returns null without creating a CategoriesElement
     */
    public static CategoriesElement createInstance(CategoryElement[] category) {
        // Exactly 300 entries is still accepted, while 301 returns null and drops every category.
        // An empty array yields an element with no children, not null.
        return (category == null) ? null : (category.length > 300) ? null : new CategoriesElement(category);
    }

    public static CategoriesElement createInstance(Element categories) {

        Vector<CategoryElement> vecCategory = new Vector<CategoryElement>();

        int count = categories.getChildCount();
        // Text nodes and children with any other tag are skipped. Category children keep their
        // document order.
        for (int i = 0; i < count; ++i) {
            // 2 is the element node type
            if (categories.getType(i) == 2) {
                Element element = (Element) categories.getChild(i);
                String elementName = element.getName();
                if (elementName.equals(CategoryElement.ELEMENT_TAG)) {
                    vecCategory.add(CategoryElement.createInstance(element));
                }
            }
        }

        // More than 300 Category children make the whole result null.
        return createInstance(vecCategory.toArray(new CategoryElement[] {}));
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
