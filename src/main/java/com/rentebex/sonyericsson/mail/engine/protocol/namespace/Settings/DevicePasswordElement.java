/*
 * Settings DevicePassword container, shaped like DeviceInformationElement. The request form holds
 * a SetElement and the response form parsed from kDOM holds only a status, both passing through
 * the private two-argument constructor. The nested StatusElement recognizes codes 1, 2, 5 and 7
 * and builds a fresh instance for any other code.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DevicePasswordElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "DevicePassword";

    public final SetElement mSet;
    public final StatusElement mStatus;

    /**
     * Set is added before status, and in every constructor path one of the two is null.
     */
    private DevicePasswordElement(SetElement set, StatusElement status) {
        super();

        mSet = set;
        addChild(set);

        mStatus = status;
        addChild(status);
    }

    public DevicePasswordElement(SetElement set) {
        this(set, null);
    }

    private DevicePasswordElement(StatusElement status) {
        this(null, status);
    }

    /**
     * Reads only the first child, which must be an element. A first child other than Status yields
     * null.
     */
    public static DevicePasswordElement createInstance(Element element) {
        final Element child = (Element)element.getChild(0);
        return child.getName().equals("Status") ?
                new DevicePasswordElement(StatusElement.createInstance(child)) :
                null;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Declares no tagName or targetNamespace of its own, so both are inherited from
     * SetElement.StatusElement.
     */
    public static final class StatusElement extends SetElement.StatusElement {
        public static final StatusElement SUCCESS = new StatusElement(
                1,
                "Success.");

        public static final StatusElement PROTOCOL_ERROR = new StatusElement(
                2,
                "Protocol error. The XML code is formatted incorrectly.");

        public static final StatusElement INVALID_ARGUMENTS = new StatusElement(
                5,
                "Invalid arguments. The specified password is too long.");

        public static final StatusElement DENIED_BY_POLICY = new StatusElement(
                7,
                "Denied by policy. The administrator has disabled password recovery in this deployment.");

        private StatusElement(int status, String description) {
            super(status, description);
        }

        /**
         * Codes 3, 4 and 6 have no constant here and fall to the default branch. For example, 3 is
         * logged and returned as a new instance described as a global error.
         */
        protected static StatusElement getInstance(int status) {
            switch(status) {
                case 1: return SUCCESS;
                case 2: return PROTOCOL_ERROR;
                case 5: return INVALID_ARGUMENTS;
                case 7: return DENIED_BY_POLICY;

                default:
                    System.err.println("Unknown Status: " + status);
                    return  new StatusElement(status, "Global error status.");
            }
        }

        protected static StatusElement getInstance(String status) {
            // Non-numeric text, including the "" produced for a childless Status, makes parseInt
            // throw NumberFormatException.
            return getInstance(Integer.parseInt(status));
        }

        public static StatusElement createInstance(Element element) {
            return getInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
        }
    }
}
