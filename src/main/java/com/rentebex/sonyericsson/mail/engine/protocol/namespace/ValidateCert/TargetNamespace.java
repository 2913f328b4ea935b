/*
 * Supplies the VALIDATE_CERT namespace as a shared constant to each element class in this package.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    static final Namespace TARGET_NAMESPACE = Namespace.VALIDATE_CERT;
}
