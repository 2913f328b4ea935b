/*
 * Represents the Settings UserInformation container. A request built with the public constructor
 * carries only a Get child, while createInstance rebuilds a response's Status, Get and
 * EmailAddresses children from a parsed element. Both paths end in the private constructor, which
 * stores each part in a public final field and registers it as a child. The nested StatusElement
 * turns the numeric codes 1 and 2 into shared constants.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class UserInformationElement extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "UserInformation";

    /**
     * Refers to the nested UserInformationElement.StatusElement, which shadows the package-level
     * StatusElement inside this class. Only createInstance can set it.
     */
    public final StatusElement mStatus;

    public final EmailAddressesElement mEmailAddresses;

    public final GetElement mGet;

    /**
     * Children are registered in the order Status, EmailAddresses, Get, which differs from the
     * parameter order. Any of them may be null.
     */
    private UserInformationElement(final StatusElement status, final GetElement get,
            final EmailAddressesElement emailAddresses) {
        mStatus = status;
        addChild(status);
        mEmailAddresses = emailAddresses;
        addChild(emailAddresses);
        mGet = get;
        addChild(get);
    }

    public UserInformationElement(final GetElement get) {
        // Request form: only the Get part is supplied, and status and email addresses stay null.
        this(null, get, null);
    }

    /**
     * Every child node is cast to Element, so only element children may appear. Unrecognised tags
     * are ignored, a repeated tag keeps its last occurrence, and absent parts stay null.
     */
    public static UserInformationElement createInstance(final Element element) {
        StatusElement status = null;
        GetElement get = null;
        EmailAddressesElement emailAddressesElement = null;
        final int count = element.getChildCount();
        for(int i=0; i<count; ++i) {
            final Element child = (Element)element.getChild(i);
            final String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals("Get")) {
                get = GetElement.createInstance(child);
            } else if (child_tag.equals("EmailAddresses")) {
                emailAddressesElement = EmailAddressesElement.createInstance(child);
            }
        }
        return new UserInformationElement(status, get, emailAddressesElement);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Status of the UserInformation part, with shared constants for code 1 and code 2 only.
     */
    public final static class StatusElement extends EnumerationElement implements TargetNamespace {
        public static final String ELEMENT_TAG = "Status";

        public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
        public static final StatusElement PROTOCOL_ERROR = new StatusElement(2,
                "Protocol error. The XML code is formatted incorrectly.");

        private StatusElement(int value, final String description) {
            super(value, description);
        }

        private StatusElement(final String value, final String description) {
            this(Integer.parseInt(value), description);
        }

        /**
         * Unlike the Settings-level version, this lookup is public. Codes 1 and 2 return the
         * shared constants. Any other code, for example 5, prints "Unknown Status: 5" to standard
         * error and returns a fresh instance on each call.
         */
        public static StatusElement getInstance(final int value) {
            final StatusElement status;
            switch (value) {
            case 1:
                status = SUCCESS;
                break;
            case 2:
                status = PROTOCOL_ERROR;
                break;
            default:
                System.err.println("Unknown Status: " + value);
                status = new StatusElement(value, "Global error status.");
                break;
            }
            return status;
        }

        private static StatusElement getInstance(final String value) {
            // Integer.parseInt throws NumberFormatException for text that is not a decimal
            // integer.
            return getInstance(Integer.parseInt(value));
        }

        public static StatusElement createInstance(final Element element) {
            // An element with no children passes the empty string on, so an empty Status tag
            // throws NumberFormatException here.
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
