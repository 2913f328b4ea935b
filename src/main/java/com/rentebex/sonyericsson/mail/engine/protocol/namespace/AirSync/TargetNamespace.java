package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Shared by the element classes here so that each one reports the AIR_SYNC namespace.
 */
interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.AIR_SYNC;
}
