/*
 * Content-free Settings element with the tag AppliesToExternalUnknown. It takes its namespace from
 * the package's TargetNamespace and is constructed with the implicit no-argument constructor.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The AppliesToExternalUnknownElement class defines the empty EAS Settings/AppliesToExternalUnknown element.
 */
public final class AppliesToExternalUnknownElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AppliesToExternalUnknown";

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
