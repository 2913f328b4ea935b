/*
 * Lets each element class in this package that implements it share the PROVISION namespace through
 * one inherited constant.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    final Namespace TARGET_NAMESPACE = Namespace.PROVISION;
}
