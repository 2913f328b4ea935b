/*
 * Parses an UnapprovedInROMApplicationList tag into an array of ApplicationName elements. The
 * array is stored in a public field and registered as children in one addChild call.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Container for unapproved in-ROM application names. Every ApplicationName is kept, in order.
 */
public final class UnapprovedInROMApplicationListElement extends
        ContainerElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "UnapprovedInROMApplicationList";

    /**
     * Never null when built by createInstance, the only caller of the private constructor, though
     * it may be empty.
     */
    public final ApplicationNameElement[] mApplicationName;

    private UnapprovedInROMApplicationListElement(
            ApplicationNameElement[] applicationName) {
        mApplicationName = applicationName;
        addChild(applicationName);
    }

    /**
     * Each ApplicationName child is kept, in order. Other children are skipped. With no
     * ApplicationName child, the field is an empty array.
     */
    public static UnapprovedInROMApplicationListElement createInstance(Element tag) {
        Vector<ApplicationNameElement> applicationName = new Vector<ApplicationNameElement>();
        for (int i = 0, childCount = tag.getChildCount(); i < childCount; ++i) {
            // Every child must be an Element. A text child between tags fails the cast with
            // ClassCastException.
            Element child = (Element) tag.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("ApplicationName")) {
                applicationName.add(ApplicationNameElement.createInstance(child));
            }
        }
        // Passing a zero-length array lets toArray allocate one of the right size, e.g. three
        // names give an array of length three.
        return new UnapprovedInROMApplicationListElement(applicationName.toArray(new ApplicationNameElement[0]));
    }

    @Override
    public Namespace targetNamespace() {
        return this.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return this.ELEMENT_TAG;
    }
}
