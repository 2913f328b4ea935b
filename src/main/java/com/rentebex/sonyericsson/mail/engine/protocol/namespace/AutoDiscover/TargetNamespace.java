package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Shared by the element classes here so that each one reports the AUTODISCOVER namespace.
 */
interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.AUTODISCOVER;
}
