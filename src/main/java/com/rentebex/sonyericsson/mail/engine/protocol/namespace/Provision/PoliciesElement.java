/*
 * Builds a Policies container from its XML element: createInstance walks the children, turns every
 * Policy child into a PolicyElement and passes the collected array to the constructor, which
 * registers it as the container's child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class PoliciesElement extends ContainerElement implements TargetNamespace {
    /** Contains the following child elements:
     *  - Policy       == <PolicyElement>[]
     */
    public static final String ELEMENT_TAG = "Policies";

    /**
     * Policy entries in document order, empty when the element has no Policy child.
     */
    public final PolicyElement[] mPolicy;

    public PoliciesElement(PolicyElement[] policy) {
        addChild(mPolicy = policy);
    }

    static PoliciesElement createInstance(Element ele) {
        Vector<PolicyElement> tmpPolicies = new Vector<PolicyElement>();

        // Every child is cast to Element, so text children would fail the cast; children with
        // other tag names are skipped.
        for(int ii = 0, jj = ele.getChildCount(); ii < jj; ++ii) {
            Element child = (Element)ele.getChild(ii);
            String child_tag = child.getName();
            if(child_tag.equals(PolicyElement.ELEMENT_TAG))
                tmpPolicies.add(PolicyElement.createInstance(child));
        }

        return new PoliciesElement(tmpPolicies.toArray(new PolicyElement[0]));
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
