/*
 * Holds the text of a SubOrdinalDate element in the Tasks namespace as a StringElement. The
 * private constructor leaves the two static factories as the only way in, and the Element factory
 * delegates to the String one.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * &lt;SubOrdinalDate&gt;
 */
public final class SubOrdinalDateElement extends StringElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "SubOrdinalDate";

    private SubOrdinalDateElement(String pureText) {
        super(pureText);
    }

    /**
     * Null gives null, so an absent value passes straight through; any other text, including "",
     * gets a new instance.
     */
    public static SubOrdinalDateElement createInstance(String value) {
        if (value != null) {
            return new SubOrdinalDateElement(value);
        } else {
            return null;
        }
    }

    public static SubOrdinalDateElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ?
                (String)element.getChild(0) : "");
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
