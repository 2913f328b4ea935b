/*
 * Shares the notes namespace constant with the element classes that implement it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    public static final Namespace TARGET_NAMESPACE = Namespace.NOTES;
}
