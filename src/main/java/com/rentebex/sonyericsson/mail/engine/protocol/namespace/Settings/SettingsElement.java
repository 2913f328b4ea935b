/*
 * Models the Settings command's top-level element. createInstance walks a parsed kDOM element and
 * builds the Status, Oof, DevicePassword, DeviceInformation, UserInformation and
 * RightsManagementInformation children through each child class's own createInstance. The public
 * constructors instead assemble an outgoing request from whichever parts the caller supplies.
 * Every constructor funnels into one private constructor that stores each part in a public final
 * field and registers it as a child. Request XML is produced only for protocol versions from
 * EAS_12_0 on, and the nested StatusElement maps numeric status codes to shared constants.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

// The top-level tag of Settings Command
public final class SettingsElement extends TopLevelElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "Settings";

    /**
     * Inside this class the name StatusElement means the nested SettingsElement.StatusElement
     * below, not the package-level class of the same name. It can be non-null only through
     * createInstance, since every public constructor passes null for it.
     */
    public final StatusElement mStatus;

    public final OofElement mOof;

    public final DevicePasswordElement mDevicePassword;

    public final DeviceInformationElement mDeviceInformation;

    public final UserInformationElement mUserInformation;

    public final RightsManagementInformationElement mRMInformationElement;

    /**
     * The single place the fields are set. Each part may be null; it is stored and then passed to
     * addChild in the fixed order Status, Oof, DevicePassword, DeviceInformation, UserInformation,
     * RightsManagementInformation, whatever the parameter order.
     */
    private SettingsElement(final OofElement oof, final DevicePasswordElement devicePasswordElement,
            final DeviceInformationElement deviceInformation, final UserInformationElement userInformation,
            final StatusElement status,
            final RightsManagementInformationElement rmInformationElement) {
        mStatus = status;
        addChild(status);
        mOof = oof;
        addChild(oof);
        mDevicePassword = devicePasswordElement;
        addChild(devicePasswordElement);
        mDeviceInformation = deviceInformation;
        addChild(deviceInformation);
        mUserInformation = userInformation;
        addChild(userInformation);
        mRMInformationElement = rmInformationElement;
        addChild(rmInformationElement);
    }

    public SettingsElement(final OofElement oof, final DevicePasswordElement devicePasswordElement,
            final DeviceInformationElement deviceInformation,
            final UserInformationElement userInformation) {
        // Request form without rights management data. The status stays null because only parsed
        // responses carry one.
        this(oof, devicePasswordElement, deviceInformation, userInformation, null, null);
    }

    public SettingsElement(final OofElement oof, final DevicePasswordElement devicePasswordElement,
            final DeviceInformationElement deviceInformation,
            final UserInformationElement userInformation, final RightsManagementInformationElement rmInformationElement) {
        this(oof, devicePasswordElement, deviceInformation, userInformation, null, rmInformationElement);
    }

    /**
     * The five-argument call resolves to the public constructor that takes a
     * RightsManagementInformationElement. So SettingsElement(oof) reaches the private constructor
     * as oof with every other part, status included, null.
     */
    public SettingsElement(final OofElement oof) {
        this(oof, null, null, null, null);
    }

    /**
     * Same chain as the Oof form: only the device password part is set.
     */
    public SettingsElement(final DevicePasswordElement devicePasswordElement) {
        this(null, devicePasswordElement, null, null, null);
    }

    public SettingsElement(final DeviceInformationElement deviceInformation,
            final UserInformationElement userInformation) {
        // Builds a request carrying device and user information together, with no Oof or password
        // part.
        this(null, null, deviceInformation, userInformation, null);
    }

    /**
     * Rebuilds a SettingsElement from a parsed response. Every child node is cast to Element, so
     * the element must hold only element children. Tags other than the six recognised ones are
     * skipped. When a tag repeats, the later occurrence overwrites the earlier one, and any part
     * not present stays null.
     */
    public static SettingsElement createInstance(final Element element) {
        StatusElement status = null;
        OofElement oof = null;
        DevicePasswordElement devicePasswordElement = null;
        DeviceInformationElement deviceInformation = null;
        UserInformationElement userInformation = null;
        RightsManagementInformationElement rmInformationElement = null;
        final int count = element.getChildCount();
        for(int i=0; i<count; ++i) {
            final Element child = (Element)element.getChild(i);
            final String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals("Oof")) {
                oof = OofElement.createInstance(child);
            } else if (child_tag.equals("DevicePassword")) {
                devicePasswordElement = DevicePasswordElement.createInstance(child);
            } else if (child_tag.equals("DeviceInformation")) {
                deviceInformation = DeviceInformationElement.createInstance(child);
            } else if (child_tag.equals("UserInformation")) {
                userInformation = UserInformationElement.createInstance(child);
            } else if (child_tag.equals("RightsManagementInformation")) {
                rmInformationElement = RightsManagementInformationElement.createInstance(child);
            }
        }
        return new SettingsElement(oof, devicePasswordElement, deviceInformation, userInformation, status,
                rmInformationElement);
    }

    @Override
	public StringBuffer makeupRequestXML(final StringBuffer xml,
            final Namespace homeNamespace, final Namespace[] namespaces,
            final EASVersion version,
            BaseElement parent) {
        // For a version comparing lower than EAS_12_0 the buffer is returned unchanged, so neither
        // this tag nor any child is written.
        return version.compareTo(EASVersion.EAS_12_0) >= 0 ?
                super.makeupRequestXML(xml, homeNamespace, namespaces, version, parent) : xml;
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public Namespace[] declaredNamespaces() {
        return null;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Status of the Settings command as a whole, with one shared constant for each known code from
     * 1 to 6.
     */
    public final static class StatusElement extends EnumerationElement implements TargetNamespace {
        public static final String ELEMENT_TAG = "Status";

        public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
        public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol Error.");
        public static final StatusElement ACCESS_DENIED = new StatusElement(3,
                "Access denied. The user's access to Exchange ActiveSync is disabled.");
        public static final StatusElement SERVICE_UNAVAILABLE = new StatusElement(4,
                "Service/storage unavailable.");
        public static final StatusElement INVALID_ARGUMENTS = new StatusElement(5,
                "Invalid arguments. An unsupported property is specified.");
        public static final StatusElement CONFLICTING_ARGUMENTS = new StatusElement(6,
                "Conflicting arguments. There are multiple property nodes (Oof, DeviceInformation, DevicePassword, UserInformation) with the same name.");

        private StatusElement(int value, final String description) {
            super(value, description);
        }

        private StatusElement(final String value, final String description) {
            this(Integer.parseInt(value), description);
        }

        /**
         * Known codes return the shared constant, so two parses of code 3 give the same
         * ACCESS_DENIED object. Any other code, such as 7, is printed to standard error and
         * wrapped in a fresh instance described as a global error, so such results differ by
         * identity from every constant and from each other.
         */
        private static StatusElement getInstance(final int value) {
            final StatusElement status;
            switch (value) {
            case 1:
                status = SUCCESS;
                break;
            case 2:
                status = PROTOCOL_ERROR;
                break;
            case 3:
                status = ACCESS_DENIED;
                break;
            case 4:
                status = SERVICE_UNAVAILABLE;
                    break;
            case 5:
                status = INVALID_ARGUMENTS;
                    break;
            case 6:
                status = CONFLICTING_ARGUMENTS;
                    break;
            default:
                System.err.println("Unknown Status: " + value);
                status = new StatusElement(value, "Global error status.");
                break;
            }
            return status;
        }

        private static StatusElement getInstance(final String value) {
            // Integer.parseInt throws NumberFormatException when the text is not a decimal
            // integer.
            return getInstance(Integer.parseInt(value));
        }

        public static StatusElement createInstance(final Element element) {
            // An element with no children yields the empty string, which Integer.parseInt rejects,
            // so an empty Status tag makes this throw NumberFormatException rather than return.
            return getInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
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
}
