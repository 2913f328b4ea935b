/*
 * Wraps an integer Lifetime value in the notify namespace, accepting either an int or its decimal
 * text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class LifetimeElement
    extends IntegerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Lifetime";

    public LifetimeElement(final int theValue) {
        super(theValue);
    }

    /**
     * Integer.parseInt turns "300" into 300 but throws NumberFormatException for text such as
     * "60s".
     */
    public LifetimeElement(final String theValue) {
        this(Integer.parseInt(theValue));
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
