/*
 * Reads a PasswordRecoveryEnabled XML element as a boolean by parsing its text as an integer;
 * createInstance(Element) takes the first child's text and createInstance(String) does the
 * conversion.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PasswordRecoveryEnabledElement extends BooleanElement implements TargetNamespace {
    /** Indicates whether the recovery password for the user is set on the server. Non Nestable
     */
    public static final String ELEMENT_TAG = "PasswordRecoveryEnabled";

    private PasswordRecoveryEnabledElement(boolean value) {
       super(value);
    }

    /**
     * Any nonzero number counts as true, so "1" and "-1" both give true and "0" gives false;
     * non-numeric text is logged and gives null.
     */
    static PasswordRecoveryEnabledElement createInstance(String str) {
        if(str != null) try {
            return new PasswordRecoveryEnabledElement(Integer.parseInt(str) != 0);
        } catch (NumberFormatException ex) {
            System.err.println("Invalid PasswordRecoveryEnabled: " + str);
        } return null;
    }
    /**
     * An empty element passes "", which fails to parse and yields null.
     */
    public static PasswordRecoveryEnabledElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
