/*
 * Supplies the shared namespace constant that the notify element classes return from
 * targetNamespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    static final Namespace TARGET_NAMESPACE =
        Namespace.AIR_NOTIFY;
}
