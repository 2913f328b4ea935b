/*
 * Models the wsa:To string element, tagged wsa:To in the package's shared namespace.
 * createInstance reads the element's text and hands it to getInstance. getInstance ignores that
 * text and returns the one cached EXCHANGE2010 object, so every parsed To element is that same
 * instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.Office365;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ToElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "wsa:To";

    // Cache my typical (special) case instances.
    public static final ToElement EXCHANGE2010 = new ToElement("https://mail.microsoft.com/autodiscover/autodiscover.svc");

    public ToElement(final String _value) {
        super(_value);
    }

    /**
     * The first child is cast to String, so if it is present it must be a text node.
     */
    public static ToElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return getInstance(value);
    }

     static ToElement getInstance(final String _value) {
        // Always use special case instance.
        return EXCHANGE2010;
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
