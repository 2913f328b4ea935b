/*
 * Gathers Exception children into an array-backed container. The XML factory parses each child
 * named Exception through ExceptionElement and wraps the resulting array. The array factory
 * returns null only for a null array.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ExceptionsElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Exceptions";

	public final ExceptionElement mException[];

	public final String tagName() {
		return ELEMENT_TAG;
	}

	private ExceptionsElement(ExceptionElement exceptions[]) {
		mException = exceptions;
		addChild(exceptions);
	}

	public static ExceptionsElement createInstance(
			ExceptionElement exceptions[]) {
		// An empty array is accepted, so a node with no Exception children yields an element with
		// zero exceptions.
		if (exceptions != null)
			return new ExceptionsElement(exceptions);
		return null;
	}

	public static ExceptionsElement createInstance(Element xml) {
		ExceptionsElement exceptionsElement = null;
		try {
			Vector<ExceptionElement> vector = new Vector<ExceptionElement>();

			int count = xml.getChildCount();
			for (int i = 0; i < count; ++i) {
				Element element = (Element) xml.getChild(i);
				String name = element.getName();
				if (name.equals("Exception"))
					vector.add(ExceptionElement.createInstance(element));
			}

			ExceptionElement[] exceptions = vector.toArray(new ExceptionElement[0]);

			// The catch also covers ClassCastException raised while parsing inside each Exception,
			// so a non-element node anywhere below discards every exception and the method returns
			// null.
			exceptionsElement = createInstance(exceptions);
		} catch (ClassCastException e) {
			// a non-element child node yields no result
		}
		return exceptionsElement;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
