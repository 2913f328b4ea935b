package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The TargetNamespace interface defines the Search namespace.
 * <p>
 * @see Namespace#SEARCH
 */
interface TargetNamespace {
    /** The namespace */
    Namespace TARGET_NAMESPACE = Namespace.SEARCH;
}
