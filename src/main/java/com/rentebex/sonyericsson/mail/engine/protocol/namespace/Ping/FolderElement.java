/*
 * Builds one Ping Folder element that pairs a folder Id with its Class. The constructor adds the
 * Id child before the Class child and keeps both in public fields for direct reading.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class FolderElement extends ContainerElement implements TargetNamespace {

    // constants
    public static final String ELEMENT_TAG = "Folder";

    // members
    public final IdElement mId;
    public final ClassElement mClass;

    public FolderElement(IdElement id, ClassElement folder_class) {
        mId = id;
        addChild(id);
        mClass = folder_class;
        addChild(folder_class);
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "Folder";
    }
}
