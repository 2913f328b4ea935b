/*
 * Wraps the text of a Carrier element in the notify namespace, built either from a given string or
 * from a parsed kXML node whose first child supplies the text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CarrierElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Carrier";

    public CarrierElement(String theValue) {
        super(theValue);
    }

    /**
     * An element with no children yields an empty string value rather than failing.
     */
    public static CarrierElement createInstance(final Element theSource) {
        return new CarrierElement(theSource.getChildCount() > 0 ?
            ((String) theSource.getChild(0)) : "");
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
