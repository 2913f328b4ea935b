/*
 * Parses the AllowSimpleDevicePassword policy from text into a boolean element that reports its
 * package's TARGET_NAMESPACE and its tag name. The Element overload reads the first child as text
 * and hands it to the String overload, which does the numeric conversion.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether a simple password such as "1111" is allowed.
 */
public final class AllowSimpleDevicePasswordElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AllowSimpleDevicePassword";

    /**
     * Private, so instances come only from createInstance.
     */
    private AllowSimpleDevicePasswordElement(boolean value) {
        super(value);
    }

    /**
     * Any nonzero integer is true. Null or non-numeric text gives null; the latter is logged.
     */
    public static AllowSimpleDevicePasswordElement createInstance(String value) {
        if (value != null) {
            try {
                // The value is parsed, then compared with zero: "0" gives false, while "1" or "-3"
                // give true.
                return new AllowSimpleDevicePasswordElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid AllowSimpleDevicePassword: " + value);
            }
        }
        return null;
    }

    public static AllowSimpleDevicePasswordElement createInstance(Element element) {
        // An element with no children passes "", and Integer.parseInt("") throws, so an empty
        // element is logged and gives null.
        return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
