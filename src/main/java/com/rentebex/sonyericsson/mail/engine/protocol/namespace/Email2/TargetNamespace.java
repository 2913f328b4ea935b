/*
 * Gives every implementing element of this package the Email2 namespace as TARGET_NAMESPACE.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace{
	public static final Namespace TARGET_NAMESPACE = Namespace.EMAIL2;
}
