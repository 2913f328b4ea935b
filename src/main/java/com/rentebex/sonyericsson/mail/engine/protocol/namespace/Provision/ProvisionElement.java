/*
 * Models the top-level Provision element, which holds a status, a policies block and a remote-wipe
 * block. createInstance builds one from a parsed tree, while the public constructors build an
 * outgoing one with no status. Each part is stored in a public final field and also registered as
 * a child in a fixed order: status, policies, remote wipe.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class ProvisionElement extends TopLevelElement implements
        TargetNamespace {
    public final static String ELEMENT_TAG = "Provision";

    public final StatusElement mStatus;
    public final PoliciesElement mPolicies;
    public final RemoteWipeElement mRemoteWipe;

    /**
     * Registration order decides child order. Null parts from the light-weight constructors are
     * passed to addChild unchanged.
     */
    private ProvisionElement(StatusElement status, PoliciesElement policies,
            RemoteWipeElement remoteWipe) {
        mStatus = status;
        addChild(status);
        mPolicies = policies;
        addChild(policies);
        mRemoteWipe = remoteWipe;
        addChild(remoteWipe);
    }

    public ProvisionElement(PoliciesElement policies, RemoteWipeElement remoteWipe) {
        this(null, policies, remoteWipe);
    }

    /**
     * A light-weight ProvisionElement object with no status and no remote wipe.
     */
    public ProvisionElement(PoliciesElement policies) {
        this(null, policies, null);
    }

    /**
     * Unknown child tags are skipped, and a repeated tag keeps only its last occurrence. Every
     * child must be an Element, or the cast throws ClassCastException. Parts that are missing stay
     * null.
     */
    public static ProvisionElement createInstance(Element tag) {
        StatusElement status = null;
        PoliciesElement policies = null;
        RemoteWipeElement remoteWipe = null;
        int childCount = tag.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            Element child = (Element) tag.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals("Policies")) {
                policies = PoliciesElement.createInstance(child);
            } else if (child_tag.equals(RemoteWipeElement.ELEMENT_TAG)) {
                remoteWipe = RemoteWipeElement.createInstance(child);
            }
        }
        return new ProvisionElement(status, policies, remoteWipe);
    }

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
