/*
 * Represents a note's list of categories as a Categories container of Category elements in the
 * notes namespace. Parsing collects Category children through CategoryElement.createInstance, then
 * applies the same size check as direct construction. When a request is written, this element and
 * its children are emitted only for protocol version 14.0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class CategoriesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Categories";

    public final CategoryElement[] mCategory;

    private CategoriesElement(CategoryElement[] categories) {
        mCategory = categories;
        addChild(mCategory);
    }

    /** max 300 */
    public static CategoriesElement createInstance(CategoryElement[] categories) {
        // Returns null for a null array or for more than 300 entries; for example, 300 categories
        // are accepted, while 301 give null.
        return (categories != null && categories.length <= 300)
                ? new CategoriesElement(categories) : null;
    }

    public static CategoriesElement createInstance(Element input) {
        Vector<CategoryElement> categories = new Vector<CategoryElement>();
        Element element;
        int count = input.getChildCount();
        for (int index = 0; index < count; ++ index) {
            // Only element nodes are examined, so text or whitespace between tags is skipped
            // rather than cast.
            if (input.getType(index) == Node.ELEMENT) {
                element = (Element) input.getChild(index);
                String tag = element.getName();
                if (tag.equals(CategoryElement.ELEMENT_TAG)) {
                    categories.add(CategoryElement.createInstance(element));
                }
            }
        }
        return createInstance(categories.toArray(new CategoryElement[0]));
    }

    public StringBuffer makeupRequestXML(StringBuffer buf, 
            Namespace default_namespace,
            Namespace[] declared_namespaces, EASVersion version,
            BaseElement caller) {
        StringBuffer result = buf;
        // Below 14.0 the buffer is returned untouched, so nothing is appended for this element or
        // its children.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            result = super.makeupRequestXML(buf, default_namespace, declared_namespaces, version, caller);
        }
        return result;
    }
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
