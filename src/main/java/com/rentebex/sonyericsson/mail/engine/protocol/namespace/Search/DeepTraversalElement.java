/*
 * A valueless marker in this package's namespace. An OptionsElement carries it only through its
 * mailbox constructor; the other constructors pass null for it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Asks to search the subfolders of the given folders too.
 */
public final class DeepTraversalElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "DeepTraversal";

    public DeepTraversalElement() {
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
