/*
 * Holds the integer CalendarType of a Tasks item and writes it only for EAS 14.0 and newer, the
 * opposite of the gate on the body fields. The text factory is private, so outside code builds
 * instances either through the public constructor from an int or from a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of CalendarType element defined by Microsoft Exchange ActiveSync.
 */
public final class CalendarTypeElement extends IntegerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "CalendarType";

    /**
     * Public, unlike the constructors of most sibling classes, and accepts any int without a range
     * check.
     */
    public CalendarTypeElement(int value) {
        super(value);
    }

    // methods of class CalendarTypeElement

    private static CalendarTypeElement createInstance(String value) {
        // Null text returns null silently; text that is not an integer is logged with a generic
        // message and also returns null.
        if (value != null) {
            try {
                return new CalendarTypeElement(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid value: " + value);
            }
        }
        return null;
    }

    public static CalendarTypeElement createInstance(Element element) {
        // A childless node passes "", which fails to parse, so the result is null.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // Written only when the version compares at or above EAS 14.0; for older versions the
        // buffer comes back unchanged.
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
