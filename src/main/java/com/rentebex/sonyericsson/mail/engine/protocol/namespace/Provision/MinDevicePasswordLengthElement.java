/*
 * Reads a MinDevicePasswordLength XML element as an integer, with createInstance(Element)
 * supplying the first child's text to createInstance(String) for parsing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MinDevicePasswordLengthElement extends IntegerElement implements TargetNamespace {
    /** Minimum length of the password. Non Nestable
     */
    public static final String ELEMENT_TAG = "MinDevicePasswordLength";

    MinDevicePasswordLengthElement(int value) {
        super(value);
    }

    /**
     * For example "6" gives an element holding 6; null returns null, and text parseInt rejects is
     * logged to stderr before returning null.
     */
    private static MinDevicePasswordLengthElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MinDevicePasswordLengthElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MinDevicePasswordLength: " + strvalue);
        } return null;
    }
    /**
     * With no children the empty string fails to parse, so the result is null.
     */
    public static MinDevicePasswordLengthElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
