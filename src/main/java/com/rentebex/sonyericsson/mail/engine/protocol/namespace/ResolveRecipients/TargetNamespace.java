/*
 * Shares the RESOLVE_RECIPIENTS namespace constant with the package's element classes that
 * implement it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace
{
  public final Namespace TARGET_NAMESPACE = Namespace.RESOLVE_RECIPIENTS;
}
