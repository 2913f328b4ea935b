/*
 * Carries the text of an Anniversary tag through DateTimeElement, which receives the raw string
 * unchanged. The string factory maps null to null. The node factory reads the first child as text
 * and falls back to an empty string when there is none.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Anniversary" element.
 *
 */
public final class AnniversaryElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Anniversary";
    
    private AnniversaryElement(String dateTime) {
        super(dateTime);
    }

    public static AnniversaryElement createInstance(String dateTime) {
    	return dateTime != null ? new AnniversaryElement(dateTime) : null;
    }

    /**
     * The fallback is "" rather than null, so the null test in createInstance(String) never
     * rejects the value here. A first child that is not text throws ClassCastException at the
     * cast.
     */
    public static AnniversaryElement createInstance(Element element) {
        int cnt = element.getChildCount();
        String dateTime = (cnt > 0) ? (String) element.getChild(0) : "";
        
        return createInstance(dateTime);
    }

	protected Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	protected String tagName() {
		return ELEMENT_TAG;
	}
	
}
