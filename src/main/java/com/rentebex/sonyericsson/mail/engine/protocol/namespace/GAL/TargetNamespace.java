/*
 * Gives the GAL element classes a shared TARGET_NAMESPACE constant, set to Namespace.GAL.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    static final Namespace TARGET_NAMESPACE = Namespace.GAL;
}
