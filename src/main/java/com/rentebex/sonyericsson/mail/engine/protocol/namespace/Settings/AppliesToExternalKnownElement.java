/*
 * Content-free Settings element with the tag AppliesToExternalKnown. Its namespace comes from the
 * package's TargetNamespace, and it is built with the implicit no-argument constructor.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The AppliesToExternalKnownElement class defines the empty EAS Settings/AppliesToExternalKnown element.
 */
public final class AppliesToExternalKnownElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AppliesToExternalKnown";

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
