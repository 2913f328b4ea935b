/*
 * Request form carries a SetElement, and the response form parsed from kDOM carries only a status.
 * Both go through the private two-argument constructor, which adds the set and then the status as
 * children, with the unused one passed as null. The nested StatusElement maps codes 1 to 6 to
 * shared constants and creates a new instance for any other code.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The DeviceInformationElement class defines the EAS DeviceInformation in the Settings namespace.
 */
public final class DeviceInformationElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "DeviceInformation";

    public final SetElement mSet;
    public final StatusElement mStatus;

    /**
     * Exactly one of set and status is non-null when called through the two delegating
     * constructors.
     */
    private DeviceInformationElement(SetElement set, StatusElement status) {
        super();

        mSet = set;
        addChild(set);

        mStatus = status;
        addChild(status);
    }

    public DeviceInformationElement(SetElement set) {
        this(set, null);
    }

    private DeviceInformationElement(StatusElement status) {
        this(null, status);
    }

    /**
     * Reads only the first child and expects it to be an element. If its name is Status, a
     * status-only response is built; any other first child gives null, even if a Status element
     * follows it.
     */
    public static DeviceInformationElement createInstance(Element element) {
        final Element child = (Element)element.getChild(0);
        return child.getName().equals("Status") ?
                new DeviceInformationElement(StatusElement.createInstance(child)) :
                null;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Status type for DeviceInformation, derived from SetElement.StatusElement, with its own tag
     * and namespace overrides.
     */
    public static final class StatusElement extends SetElement.StatusElement {
        public static final String ELEMENT_TAG = "Status";

        public static final StatusElement SUCCESS = new StatusElement(
                1,
                "Success.");

        public static final StatusElement PROTOCOL_ERROR = new StatusElement(
                2,
                "Protocol error. The XML code is formatted incorrectly.");

        public static final StatusElement ACCESS_DENIED = new StatusElement(
                3,
                "Access denied. An unauthorized write to the user's mailbox was tried.");

        public static final StatusElement SERVICE_UNAVAILABLE = new StatusElement(
                4,
                "Service/storage unavailable. Unable to write settings to the user's mailbox.");

        public static final StatusElement INVALID_ARGUMENTS = new StatusElement(
                5,
                "Invalid arguments. There is an unsupported value within the DeviceInformation node.");

        public static final StatusElement CONFLICTING_ARGUMENTS = new StatusElement(
                6,
                "Conflicting arguments. There are multiple entries with same name in the DeviceInformation node.");

        private StatusElement(int status, String description) {
            super(status, description);
        }

        /**
         * Codes 1 to 6 return shared constants, so equal codes compare ==. Any other code is
         * logged and gets a new instance with a generic description; for example, 9 becomes a new
         * StatusElement(9, "Global error status.").
         */
        protected static StatusElement getInstance(int status) {
            switch(status) {
                case 1: return SUCCESS;
                case 2: return PROTOCOL_ERROR;
                case 3: return ACCESS_DENIED;
                case 4: return SERVICE_UNAVAILABLE;
                case 5: return INVALID_ARGUMENTS;
                case 6: return CONFLICTING_ARGUMENTS;

                default:
                    System.err.println("Unknown Status: " + status);
                    return  new StatusElement(status, "Global error status.");
            }
        }

        protected static StatusElement getInstance(String status) {
            // Integer.parseInt throws NumberFormatException for non-numeric text, and the
            // exception is not caught here.
            return getInstance(Integer.parseInt(status));
        }

        public static StatusElement createInstance(Element element) {
            // A childless Status becomes "", which makes parseInt throw NumberFormatException.
            return getInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
        }

        public String tagName() {
            return ELEMENT_TAG;
        }

        public Namespace targetNamespace() {
            return TARGET_NAMESPACE;
        }
    }
}
