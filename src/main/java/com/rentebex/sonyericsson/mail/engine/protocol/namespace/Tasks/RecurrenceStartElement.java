/*
 * Wraps a RecurrenceStart time string in a FileTimeElement subclass without parsing it here,
 * taking the string directly or from the first text child of a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FileTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceStartElement extends FileTimeElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceStart";

    private RecurrenceStartElement(String s) {
	super(s);
    }

    static public RecurrenceStartElement
    createInstance(String s) {
	// Only null is rejected, and it is rejected with no log; an empty string from a childless
	// element still builds an element.
	return (s != null) ? new RecurrenceStartElement(s) : null;
    }

    static public RecurrenceStartElement
    createInstance(Element e) {
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
