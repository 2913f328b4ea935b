/*
 * Supplies the shared DOCUMENT_LIBRARY namespace that each element in this package returns from
 * targetNamespace().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

interface TargetNamespace {

    /**
     * Target namespace for these elements.
     */
    static final Namespace TARGET_NAMESPACE = Namespace.DOCUMENT_LIBRARY;
}
