package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.DateReceivedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Date;

/**
 * A condition that a message was received before a date: an empty DateReceived
 * and the date as Value.
 */
public final class LessThanElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "LessThan";

    private LessThanElement(DateReceivedElement dateReceived, ValueElement value) {
        addChild(dateReceived);
        addChild(value);
    }

    /**
     * Null gives null.
     */
    public static LessThanElement createInstance(Date date) {
        return (date != null) ? new LessThanElement(new DateReceivedElement(), new ValueElement(date)) : null;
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
