/*
 * Shares one constant, Namespace.CONTACTS, which the element classes in this package return from
 * targetNamespace().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    public static final Namespace TARGET_NAMESPACE = Namespace.CONTACTS;
}
