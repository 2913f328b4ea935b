/*
 * Collects TemplateID values from a RightsManagementTemplates element by looking two levels down:
 * each child is taken as a template, and each TemplateID child of that template is kept. The
 * gathered ids become both the public array and the container's children, in document order.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The rights management templates the server offers, as the TemplateID of each
 * RightsManagementTemplate child.
 */
public final class RightsManagementTemplatesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementTemplates";

    /**
     * Never null; it has length 0 when no template has a TemplateID.
     */
    public final TemplateIDElement[] mTemplateID;

    private RightsManagementTemplatesElement(TemplateIDElement[] templateID) {
        mTemplateID = templateID;
        addChild(templateID);
    }

    public static RightsManagementTemplatesElement createInstance(Element element) {
        Vector<TemplateIDElement> ids = new Vector<TemplateIDElement>();
        // The outer loop walks templates and the inner loop walks their fields; any field other
        // than TemplateID is ignored. Two templates with ids "a" and "b" give [a, b].
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            // Both levels must hold Element children for these casts.
            Element template = (Element) element.getChild(i);
            for (int j = 0, m = template.getChildCount(); j < m; j++) {
                Element child = (Element) template.getChild(j);
                if (child.getName().equals(TemplateIDElement.ELEMENT_TAG)) {
                    ids.add(TemplateIDElement.createInstance(child));
                }
            }
        }
        // toArray with a zero-length array allocates a new array of exactly ids.size().
        return new RightsManagementTemplatesElement(ids.toArray(new TemplateIDElement[0]));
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
