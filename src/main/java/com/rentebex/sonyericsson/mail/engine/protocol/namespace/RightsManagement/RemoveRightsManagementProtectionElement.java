/*
 * An element with no value, identified only by its tag and the RIGHTS_MANAGEMENT namespace, so a
 * request asks for this just by including an instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Asks for the fetched item without its rights management protection.
 */
public final class RemoveRightsManagementProtectionElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RemoveRightsManagementProtection";

    /**
     * Public and stateless: any code may create one, and all instances are alike.
     */
    public RemoveRightsManagementProtectionElement() {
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
