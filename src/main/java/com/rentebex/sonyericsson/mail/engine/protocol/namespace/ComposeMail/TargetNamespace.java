/*
 * Provides the ComposeMail namespace constant that the element classes here return from
 * targetNamespace().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace
{
	static final Namespace TARGET_NAMESPACE = Namespace.COMPOSE_MAIL;
}
