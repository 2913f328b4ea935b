/*
 * Supplies the single namespace constant that every Calendar element class here returns from
 * targetNamespace().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
  final public static Namespace TARGET_NAMESPACE = Namespace.CAL;
}
