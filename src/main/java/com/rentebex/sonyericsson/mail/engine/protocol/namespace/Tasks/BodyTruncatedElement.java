/*
 * Turns the numeric BodyTruncated flag into a boolean element and writes it back only for protocol
 * versions below EAS 12.0. The node factory feeds the text factory, which maps any parsable
 * integer to a flag and reports other text on standard error with a null result.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of BodyTruncated element defined by Microsoft Exchange ActiveSync.
 */
public final class BodyTruncatedElement extends BooleanElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "BodyTruncated";

    private BodyTruncatedElement(boolean value) {
        super(value);
    }

    // public methods of class BodyTruncatedElement

    public static BodyTruncatedElement createInstance(String value) {
        if (value != null) {
            try {
                // Any nonzero integer counts as true: "0" gives false, "1" and "-1" give true,
                // while "true" fails to parse.
                return new BodyTruncatedElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid BodyTruncated: " + value);
            }
        }
        // Reached for null input or after a parse failure.
        return null;
    }

    public static BodyTruncatedElement createInstance(Element element) {
        // An empty node passes "", which cannot be parsed, so it yields null rather than false.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // Left out of the request from EAS 12.0 onward; older versions use the superclass output.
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
