/*
 * Wraps a folder identifier as the Ping Id element, a plain string value whose tag and namespace
 * come from tagName and targetNamespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

public final class IdElement extends StringElement implements TargetNamespace {

    // constants
    public static final String
        ELEMENT_TAG = "Id";

    public IdElement(String folder_id) {
        super(folder_id);
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "Id";
    }
}
