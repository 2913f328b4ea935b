/*
 * Gives every Tasks element class in this package the TASKS namespace through one shared constant.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    static final Namespace TARGET_NAMESPACE = Namespace.TASKS;
}
