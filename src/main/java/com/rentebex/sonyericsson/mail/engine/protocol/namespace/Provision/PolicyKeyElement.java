/*
 * Holds the text of a PolicyKey XML element as a string value, built either from a parsed element
 * or directly from a given string.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class PolicyKeyElement extends StringElement implements TargetNamespace {
    /** A value used to track server-based policies.
     */
    public static final String ELEMENT_TAG = "PolicyKey";

    PolicyKeyElement(String policyKey) {
        super(policyKey);
    }

    /**
     * The first child is cast to String; with no children the key becomes the empty string.
     */
    public static PolicyKeyElement createInstance(Element ele) {
        return new PolicyKeyElement(ele.getChildCount() > 0 ?
                                    (String)ele.getChild(0) : "");
    }

    /**
     * Wraps the string as given, without parsing or checks.
     */
    public static PolicyKeyElement createInstance(String str) {
        return new PolicyKeyElement(str);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
