/*
 * Shared constant that gives every Settings element class here its target namespace,
 * Namespace.SETTINGS.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    Namespace	TARGET_NAMESPACE = Namespace.SETTINGS;
}
