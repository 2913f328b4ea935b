/*
 * Wraps the text of a Tasks Subject element as a StringElement. It is built by a String factory
 * that maps null to null, and by an Element factory that feeds that factory the first child's
 * text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * &lt;Subject&gt;
 */
public final class SubjectElement extends StringElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "Subject";

    private SubjectElement(String pureText) {
        super(pureText);
    }

    public static SubjectElement createInstance(String value) {
        if (value != null) {
            return new SubjectElement(value);
        } else {
            return null;
        }
    }

    /**
     * An empty element is read as "", so it yields an instance built from the empty string instead
     * of null.
     */
    public static SubjectElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ?
                (String)element.getChild(0) : "");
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
