package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Shared by the element classes here so that each one reports the FOLDER_HIERARCHY namespace.
 */
interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.FOLDER_HIERARCHY;
}
