/*
 * Wraps a caller-built array of property elements as the children of a fetch request's Schema.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The properties a fetch asks for, given as empty elements of their namespaces.
 */
public final class SchemaElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Schema";

	/**
	 * The array goes to addChild as given; with no Element-based factory, this class is only built
	 * in code, for requests.
	 */
	public SchemaElement(BaseElement[] properties) {
		addChild(properties);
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
