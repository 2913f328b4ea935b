/*
 * Supplies the shared namespace constant that every element type in this package reports as its
 * target namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.Office365;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
     Namespace TARGET_NAMESPACE = Namespace.AUTODISCOVER2;
}
