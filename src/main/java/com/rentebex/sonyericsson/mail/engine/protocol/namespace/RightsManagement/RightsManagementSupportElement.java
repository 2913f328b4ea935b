/*
 * Wraps a boolean as the RightsManagementSupport element in the RIGHTS_MANAGEMENT namespace. The
 * factory turns an unset Boolean into a null element, so callers can pass an optional setting
 * straight through.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Whether the client handles rights-managed items; sent in Sync and ItemOperations options.
 */
public final class RightsManagementSupportElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementSupport";

    private RightsManagementSupportElement(boolean value) {
        super(value);
    }

    /**
     * Null gives null.
     */
    public static RightsManagementSupportElement createInstance(Boolean value) {
        // The null check must come first, because unboxing a null Boolean for the private
        // constructor would throw NullPointerException.
        return (value != null) ? new RightsManagementSupportElement(value) : null;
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
