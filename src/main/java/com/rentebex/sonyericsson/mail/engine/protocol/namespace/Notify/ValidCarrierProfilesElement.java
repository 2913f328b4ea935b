/*
 * Holds the list of Carrier entries of a ValidCarrierProfiles node in the notify namespace. It can
 * be built from a single carrier, which is wrapped in a one-element array, or rebuilt from a
 * parsed node by createInstance. Both routes pass through the private array constructor, which
 * stores the array and adds it as children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ValidCarrierProfilesElement
    extends ContainerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "ValidCarrierProfiles";

    public final CarrierElement[] mCarrier;

    private ValidCarrierProfilesElement(final CarrierElement[] theCarrier) {
        mCarrier = theCarrier;
        addChild(theCarrier);
    }

    public ValidCarrierProfilesElement(final CarrierElement theCarrier) {
        this(new CarrierElement[] {theCarrier});
    }

    static ValidCarrierProfilesElement createInstance(final Element theSource) {
        // Only Carrier children are kept, in document order; a node without them yields a
        // zero-length array.
        Vector<CarrierElement> theCarriers = new Vector<CarrierElement>();
        for (int i = 0, j = theSource.getChildCount(); i < j; i++) {
            Element theChild = (Element) theSource.getChild(i);
            if (theChild.getName().equals(CarrierElement.ELEMENT_TAG)) {
                theCarriers.add(CarrierElement.createInstance(theChild));
            }
        }
        return new ValidCarrierProfilesElement(theCarriers.toArray(new CarrierElement[0]));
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
