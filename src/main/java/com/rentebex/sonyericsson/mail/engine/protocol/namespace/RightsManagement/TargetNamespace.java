package com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Shared by the element classes here so that each one reports the RIGHTS_MANAGEMENT namespace.
 */
interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.RIGHTS_MANAGEMENT;
}
