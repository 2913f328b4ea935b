/*
 * Shares the move namespace constant with the element classes that implement it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    public static final Namespace TARGET_NAMESPACE = Namespace.MOVE;
}
