/*
 * Carries a TimeZone value in the Email namespace and reuses the handling of its TimezoneElement
 * superclass; instances come only from the two factories because the constructor is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TimezoneElement;

import org.kxml2.kdom.Element;

public final class TimeZoneElement extends TimezoneElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "TimeZone";

    private TimeZoneElement(String text) {
        super(text);
    }

    public static TimeZoneElement createInstance(String text) {
        // Null text gives null, so an absent value passes straight through without creating an
        // element.
        return ((text != null) ? new TimeZoneElement(text) : null);
    }

    public static TimeZoneElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return createInstance(text);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
