/*
 * Shares the AirSyncBase namespace constant with the element classes that implement it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
	Namespace TARGET_NAMESPACE = Namespace.AIR_SYNC_BASE;
}
