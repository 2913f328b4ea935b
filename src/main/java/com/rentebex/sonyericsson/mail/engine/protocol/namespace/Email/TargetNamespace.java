/*
 * Supplies the shared Email namespace constant to the element classes in this package that
 * implement it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.EMAIL;
}
