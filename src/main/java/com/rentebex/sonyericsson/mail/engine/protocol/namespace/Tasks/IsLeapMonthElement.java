/*
 * Stores the IsLeapMonth value as a plain integer rather than a boolean, and writes it only for
 * EAS 14.0 and newer. Parsed nodes go through a private text factory that logs text it cannot
 * parse and returns null; code that already has a number uses the public constructor.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of IsLeapMonth element defined by Microsoft Exchange ActiveSync.
 */
public final class IsLeapMonthElement extends IntegerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "IsLeapMonth";

    /**
     * Any int is accepted, not only 0 or 1.
     */
    public IsLeapMonthElement(int value) {
        super(value);
    }

    // methods of class IsLeapMonthElement

    private static IsLeapMonthElement createInstance(String value) {
        if (value != null) {
            try {
                // "1" gives 1 and "2" gives 2; unlike the boolean flags, no value is folded to
                // true or false.
                return new IsLeapMonthElement(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid value: " + value);
            }
        }
        // Null or unparsable input ends here.
        return null;
    }

    public static IsLeapMonthElement createInstance(Element element) {
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // Below EAS 14.0 the buffer is returned unchanged.
        return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? super.makeupRequestXML(strBuf, defaultNamespace,
                declaredNamespace, version, dispElment) : strBuf;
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
