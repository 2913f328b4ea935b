/*
 * Represents a GAL Phone value as a string element built from a parsed kXML node in the GAL
 * namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class PhoneElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG ="Phone";
    
    public PhoneElement(String string) {
        super(string);
    }
    
    public static PhoneElement createInstance(Element element) {
        // A childless element gives an empty string; otherwise its first child must be a text node
        // for the String cast to succeed.
        return new PhoneElement((element.getChildCount() > 0 ? (String)element.getChild(0) : ""));
    }
    
    public static String fullName() {
        return TARGET_NAMESPACE.value() + ":" + ELEMENT_TAG;
    }
    
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    
    public String tagName() { return ELEMENT_TAG; }
}
