package com.rentebex.sonyericsson.mail.engine.protocol.namespace;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

import java.util.ArrayList;

/**
 * An element holding child elements, written in the order they were added.
 */
public abstract class ContainerElement extends BaseElement {
    private final ArrayList<BaseElement> mChildren = new ArrayList<BaseElement>();

    protected ContainerElement() {
    }

    /** Adds child; null is skipped. */
    protected void addChild(BaseElement child) {
        if (child != null) {
            mChildren.add(child);
        }
    }

    /** Adds each child of children; a null array or entry is skipped. */
    protected void addChild(BaseElement[] children) {
        if (children != null) {
            for (BaseElement child : children) {
                addChild(child);
            }
        }
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        startTag(buffer, defaultNamespace, declaredNamespaces);
        for (BaseElement child : mChildren) {
            child.makeupRequestXML(buffer, defaultNamespace, declaredNamespaces, version, this);
        }
        endTag(buffer, defaultNamespace);
        return buffer;
    }

    /** The children rendered one a line. */
    protected String value() {
        StringBuffer sb = new StringBuffer();
        for (BaseElement child : mChildren) {
            child.mDepth = mDepth + 1;
            sb.append("\n").append(child.toString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mDepth; ++i) sb.append("   ");
        return sb.append(tagName()).append(value()).toString();
    }
}
