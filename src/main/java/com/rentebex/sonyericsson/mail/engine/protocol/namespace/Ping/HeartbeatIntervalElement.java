/*
 * Wraps the Ping HeartbeatInterval integer, which is either built directly from an int or parsed
 * from a received element through createInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class HeartbeatIntervalElement extends IntegerElement implements TargetNamespace {

    // constants
    public static final String ELEMENT_TAG = "HeartbeatInterval";

    public HeartbeatIntervalElement(int value) {
        super(value);
    }

    /**
     * Parses the text as a decimal int, so "480" gives 480. Text that does not parse, including
     * the empty string, is logged and gives null instead of throwing.
     */
    private static HeartbeatIntervalElement createInstance(String value) {

        HeartbeatIntervalElement heartbeat_interval = null;

        if (value != null) try {
            heartbeat_interval = new HeartbeatIntervalElement(Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            System.err.println("Invalid HeartbeatInterval: " + value);
        }

        return heartbeat_interval;
    }

    public static HeartbeatIntervalElement createInstance(Element heartbeat_interval) {
        // Uses the first child as the text, or the empty string when the element is empty, which
        // then yields null.
        return createInstance((heartbeat_interval.getChildCount() > 0)? (String)heartbeat_interval.getChild(0) : "");
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "HeartbeatInterval";
    }
}
