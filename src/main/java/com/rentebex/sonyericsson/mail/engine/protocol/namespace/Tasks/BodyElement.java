/*
 * Wraps the text of a Tasks Body element so it can be built from a value or from a parsed kXML
 * node, and writes it back only for older protocol versions. Both factories end in one null check,
 * and serialization depends on the EAS version passed in.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Implementation of Body element defined by Microsoft Exchange ActiveSync.
 */
public final class BodyElement extends StringElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Body";

    private BodyElement(String value) {
        super(value);
    }

    // public methods of class BodyElement

    public static BodyElement createInstance(String value) {
        // A null value yields no element rather than an empty one, so callers must check the
        // result for null.
        return (value == null) ? null : new BodyElement(value);
    }

    public static BodyElement createInstance(Element element) {
        // An element with no children becomes an empty-string Body, not null; the first child is
        // cast to String, so it is expected to be a text node.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // From EAS 12.0 upward the buffer is returned untouched, so the Body is left out; below
        // 12.0 the superclass writes it.
        return (version.compareTo(EASVersion.EAS_12_0) >= 0) ? strBuf : super.makeupRequestXML(strBuf,
                defaultNamespace, declaredNamespace, version, dispElment);
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
