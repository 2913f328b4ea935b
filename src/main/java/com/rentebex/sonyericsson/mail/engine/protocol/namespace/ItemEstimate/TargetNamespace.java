/*
 * Supplies the ITEM_ESTIMATE namespace constant that the ItemEstimate element classes return from
 * targetNamespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    public static final Namespace TARGET_NAMESPACE = Namespace.ITEM_ESTIMATE;
}
