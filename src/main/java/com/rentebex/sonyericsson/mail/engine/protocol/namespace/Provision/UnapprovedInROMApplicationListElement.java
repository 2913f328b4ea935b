package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Container for unapproved in-ROM application names. Only a single ApplicationName is kept.
 */
public final class UnapprovedInROMApplicationListElement extends
        ContainerElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "UnapprovedInROMApplicationList";

    public final ApplicationNameElement mApplicationName;

    private UnapprovedInROMApplicationListElement(
            ApplicationNameElement applicationName) {
        mApplicationName = applicationName;
        addChild(applicationName);
    }

    /**
     * Each ApplicationName child overwrites the previous one, so only the last survives. Other
     * children are skipped. With no ApplicationName child, the field is null.
     */
    public static UnapprovedInROMApplicationListElement createInstance(Element tag) {
        ApplicationNameElement applicationName = null;
        for (int i = 0, childCount = tag.getChildCount(); i < childCount; ++i) {
            Element child = (Element) tag.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("ApplicationName")) {
                applicationName = ApplicationNameElement.createInstance(child);
            }
        }
        return new UnapprovedInROMApplicationListElement(applicationName);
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
