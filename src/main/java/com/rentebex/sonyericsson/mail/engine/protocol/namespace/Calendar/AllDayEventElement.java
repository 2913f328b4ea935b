/*
 * Holds the AllDayEvent flag, parsed from integer text where any non-zero value means true. The
 * element factory takes the first child's text and passes it to the string factory. The string
 * factory returns null for null input or for text that does not parse.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllDayEventElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AllDayEvent";

    private AllDayEventElement(final boolean _value) {
        super(_value);
    }

    public static AllDayEventElement createInstance(final String _value) {
        AllDayEventElement result = null;
        if (_value != null) {
            try {
                // Example: "1" or "7" gives true and "0" gives false. An empty element gives "",
                // which throws, is logged and leaves result null.
                final boolean value = Integer.valueOf(_value).intValue() != 0;
                result = new AllDayEventElement(value);
            } catch (final NumberFormatException e) {
                System.err.println("Invalid AllDayEvent: " + _value);
            }
        }
        return result;
    }

    public static AllDayEventElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return AllDayEventElement.createInstance(value);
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
