/*
 * Wraps a RecurrenceUntil time string in a FileTimeElement subclass, taking the string directly or
 * from the first text child of a parsed element. RecurrenceElement's string factory treats it as
 * exclusive with an occurrences count.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FileTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceUntilElement extends FileTimeElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceUntil";

    private RecurrenceUntilElement(String s) {
	super(s);
    }

    static public RecurrenceUntilElement
    createInstance(String s) {
	// Null gives null with no log, and any other string, even an empty one, is passed on
	// unchecked.
	return (s != null) ? new RecurrenceUntilElement(s) : null;
    }

    static public RecurrenceUntilElement
    createInstance(Element e) {
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
