/*
 * Parses the Tasks BodySize text into an integer element and writes it only for protocol versions
 * older than EAS 12.0. Text from a parsed node goes through the string factory, which turns text
 * it cannot parse into a logged message and a null result instead of an exception.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of BodySize element defined by Microsoft Exchange ActiveSync.
 */
public final class BodySizeElement extends IntegerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "BodySize";

    private BodySizeElement(int value) {
        super(value);
    }

    // public methods of class BodySizeElement

    public static BodySizeElement createInstance(String value) {
        // Null input skips parsing and returns null without logging.
        if (value != null) {
            try {
                // Decimal parse: "1024" gives 1024, while "", "1.5" or " 12" throw and land in the
                // catch.
                return new BodySizeElement(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid BodySize: " + value);
            }
        }
        return null;
    }

    public static BodySizeElement createInstance(Element element) {
        // A childless node passes "", which fails to parse, so an empty BodySize yields null.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // Versions at or above EAS 12.0 leave the buffer unchanged; older ones delegate to the
        // superclass.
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
