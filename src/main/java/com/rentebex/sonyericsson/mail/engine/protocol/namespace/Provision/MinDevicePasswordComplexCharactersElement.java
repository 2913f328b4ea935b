/*
 * Reads a MinDevicePasswordComplexCharacters XML element as an integer: the public createInstance
 * extracts the first child's text, and the private overload parses it into the element or returns
 * null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MinDevicePasswordComplexCharactersElement extends IntegerElement implements TargetNamespace {
    /** Minimum number of complex characters that must be present in a password. Non Nestable
     */
    public static final String ELEMENT_TAG = "MinDevicePasswordComplexCharacters";

    MinDevicePasswordComplexCharactersElement(int value) {
        super(value);
    }

    /**
     * Parsing accepts any int, including zero or negative values; non-numeric text such as "two"
     * is printed to stderr and returns null.
     */
    private static MinDevicePasswordComplexCharactersElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MinDevicePasswordComplexCharactersElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MinDevicePasswordComplexCharacters: " + strvalue);
        } return null;
    }
    /**
     * The first child must be a text node because of the String cast; no children yields null.
     */
    public static MinDevicePasswordComplexCharactersElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
