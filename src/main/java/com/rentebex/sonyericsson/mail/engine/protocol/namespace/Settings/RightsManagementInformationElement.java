/*
 * Parses the RightsManagementInformation part of a Settings reply into its Status and Get
 * children. Each is kept both in a public field and as a child. StatusElement is not imported
 * here, so it resolves to the Settings package's own StatusElement, not the Search one.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The rights management templates of the user, as a Settings reply holds them.
 */
public final class RightsManagementInformationElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementInformation";

    public final StatusElement mStatus;
    public final GetElement mGet;

    private RightsManagementInformationElement(StatusElement status, GetElement get) {
        // Each field is assigned and passed to addChild even when null, Status first, then Get.
        mStatus = status;
        addChild(status);
        mGet = get;
        addChild(get);
    }

    public static RightsManagementInformationElement createInstance(Element element) {
        StatusElement status = null;
        GetElement get = null;
        // Children are matched by tag name and other children are skipped. A repeated Status or
        // Get keeps only its last occurrence.
        for (int i = 0, n = element.getChildCount(); i < n; ++i) {
            Element child = (Element) element.getChild(i);
            String tag = child.getName();
            if (tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            } else if (tag.equals(GetElement.ELEMENT_TAG)) {
                get = GetElement.createInstance(child);
            }
        }
        // Either argument is null when its child was missing from the element.
        return new RightsManagementInformationElement(status, get);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
