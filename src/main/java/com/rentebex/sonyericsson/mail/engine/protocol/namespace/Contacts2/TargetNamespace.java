/*
 * Supplies the Contacts2 namespace constant that each implementing element returns from
 * targetNamespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
	public static final Namespace TARGET_NAMESPACE = Namespace.CONTACTS2;
}
