package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Shared by the element classes here so that each one reports the ITEM_OPERATIONS namespace.
 */
interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.ITEM_OPERATIONS;
}
