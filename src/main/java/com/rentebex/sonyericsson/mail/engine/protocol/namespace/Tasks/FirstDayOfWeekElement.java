/*
 * Carries the integer FirstDayOfWeek value and writes it only for EAS 14.1 and later, a later
 * cutoff than the 14.0 used by CalendarType and IsLeapMonth. Instances come from the public int
 * constructor or from a parsed node through a private text parser that logs bad input and returns
 * null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of FirstDayOfWeek element defined by Microsoft Exchange ActiveSync.
 */
public final class FirstDayOfWeekElement extends IntegerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "FirstDayOfWeek";

    /**
     * No range check; the int is stored as given.
     */
    public FirstDayOfWeekElement(int value) {
        super(value);
    }

    // methods of class FirstDayOfWeekElement

    private static FirstDayOfWeekElement createInstance(String value) {
        if (value != null) {
            try {
                // "1" parses to 1, while "", "Monday" or " 1" throw and are logged.
                return new FirstDayOfWeekElement(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid value: " + value);
            }
        }
        return null;
    }

    public static FirstDayOfWeekElement createInstance(Element element) {
        // A childless node passes "", which fails to parse and yields null.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // EAS 14.0 compares below 14.1, so at 14.0 this element is left out while CalendarType is
        // still written.
        return (version.compareTo(EASVersion.EAS_14_1) >= 0) ? super.makeupRequestXML(strBuf, defaultNamespace,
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
