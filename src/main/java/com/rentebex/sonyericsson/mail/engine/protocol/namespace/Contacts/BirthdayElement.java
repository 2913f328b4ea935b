/*
 * Carries the text of a Birthday tag through DateTimeElement, which receives the raw string. Both
 * factories funnel into the private constructor. Null is rejected only on the string path; the
 * node path never produces null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Birthday" element.
 *
 */
public final class BirthdayElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Birthday";
    
    private BirthdayElement(String dateTime) {
        super(dateTime);
    }

    public static BirthdayElement createInstance(String dateTime) {
    	return dateTime != null ? new BirthdayElement(dateTime) : null;
    }

    /**
     * A count of zero gives "", so a self-closing Birthday tag still produces an element holding
     * an empty date-time string.
     */
    public static BirthdayElement createInstance(Element element) {
        int cnt = element.getChildCount();
        String dateTime = (cnt > 0) ? (String) element.getChild(0) : "";
        
        return createInstance(dateTime);
    }

	/**
	 * targetNamespace and tagName are protected here, unlike the public versions in the
	 * string-valued classes of this package.
	 */
	protected Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	protected String tagName() {
		return ELEMENT_TAG;
	}
	
}
