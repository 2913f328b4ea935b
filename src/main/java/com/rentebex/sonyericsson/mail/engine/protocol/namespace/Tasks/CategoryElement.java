package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Implementation of Category element defined by Microsoft Exchange ActiveSync.
 */
public final class CategoryElement extends StringElement implements TargetNamespace {

    /**
     * CategoriesElement matches child tag names against this value when parsing.
     */
    public static final String ELEMENT_TAG = "Category";

    private CategoryElement(String value) {
        super(value);
    }

    // public methods of class CategoryElement
    /**
     * the category is kept as a general string,
     * its length is not limited
     */
    public static CategoryElement createInstance(String value) {
        return (value == null) ? null : new CategoryElement(value);
    }

    public static CategoryElement createInstance(Element element) {
        // An empty tag gives an empty-string category, not null, so it still counts toward the
        // 300-entry limit in CategoriesElement.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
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
