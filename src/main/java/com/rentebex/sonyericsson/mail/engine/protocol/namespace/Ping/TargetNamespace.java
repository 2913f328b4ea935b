/*
 * Supplies the Ping namespace constant to the element classes that implement this interface.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    final Namespace TARGET_NAMESPACE = Namespace.PING;
}
