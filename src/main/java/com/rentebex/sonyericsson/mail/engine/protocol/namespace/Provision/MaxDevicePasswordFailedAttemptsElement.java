/*
 * Reads a MaxDevicePasswordFailedAttempts XML element as an integer: createInstance(Element)
 * extracts the first child's text and createInstance(String) parses it, printing a message and
 * returning null when parsing fails.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxDevicePasswordFailedAttemptsElement extends IntegerElement implements TargetNamespace {
    /** Specifies how many times an invalid password can be entered before the device itself is wiped. Non Nestable
     */
    public static final String ELEMENT_TAG = "MaxDevicePasswordFailedAttempts";

    MaxDevicePasswordFailedAttemptsElement(int value) {
        super(value);
    }

    /**
     * For example "8" gives an element holding 8, while "x" or null gives null.
     */
    private static MaxDevicePasswordFailedAttemptsElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MaxDevicePasswordFailedAttemptsElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MaxDevicePasswordFailedAttempts: " + strvalue);
        } return null;
    }
    /**
     * No children means an empty string, which parseInt rejects, so an empty element yields null.
     */
    public static MaxDevicePasswordFailedAttemptsElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
