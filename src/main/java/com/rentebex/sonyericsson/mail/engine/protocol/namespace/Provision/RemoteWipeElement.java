/*
 * Models the RemoteWipe container, which holds at most one status. Inside this class its own
 * nested StatusElement shadows the package-level one. So mStatus and parsing here use only the two
 * remote-wipe codes, 1 Success and 2 Failure, not the four top-level provisioning codes.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RemoteWipeElement extends ContainerElement implements
        TargetNamespace {
    public final static String ELEMENT_TAG = "RemoteWipe";

    public final StatusElement mStatus;

    public RemoteWipeElement(StatusElement status) {
        mStatus = status;
        addChild(status);
    }

    /**
     * Scans every child and keeps the last Status found. With none, mStatus is null. Children that
     * are not Elements fail the cast.
     */
    static RemoteWipeElement createInstance(Element tag) {
        StatusElement status = null;
        for (int i = 0, childCount = tag.getChildCount(); i < childCount; ++i) {
            Element child = (Element) tag.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            }
        }
        return new RemoteWipeElement(status);
    }

    @Override
    public Namespace targetNamespace() {
        return this.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return this.ELEMENT_TAG;
    }

    /**
     * Remote-wipe status values. Known codes map to the two shared constants, so the same object
     * returns for the same code.
     */
    public final static class StatusElement extends EnumerationElement
            implements TargetNamespace {
        public final static String ELEMENT_TAG = "Status";
        public final static StatusElement SUCCESS = new StatusElement(1,
                "Success");
        public final static StatusElement FAILURE = new StatusElement(2,
                "Failure");

        private StatusElement(int value, String description) {
            super(value, description);
        }

        private StatusElement(String value, String description) {
            this(Integer.parseInt(value), description);
        }

        /**
         * Any other code is still accepted. It is logged to stderr and wrapped in a new instance;
         * for example, 7 gives a fresh StatusElement with value 7.
         */
        private static StatusElement getInstance(int value) {
            StatusElement element = null;
            switch (value) {
            case 1:
                element = SUCCESS;
                break;
            case 2:
                element = FAILURE;
                break;
            default:
                System.err.println("Unknown Status: " + value);
                element = new StatusElement(value, "Global error status.");
                break;
            }
            return element;
        }

        /**
         * Integer.parseInt throws NumberFormatException for non-numeric text, and nothing here
         * catches it.
         */
        private static StatusElement getInstance(String value) {
            return getInstance(Integer.parseInt(value));
        }

        /**
         * An empty Status tag leaves status as the empty string, so getInstance throws
         * NumberFormatException instead of returning null.
         */
        public static StatusElement createInstance(Element tag) {
            String status = "";
            int childCount = tag.getChildCount();
            if (childCount > 0) {
                Object child = tag.getChild(0);
                status = (String) child;
            }
            return getInstance(status);
        }

        @Override
        public Namespace targetNamespace() {
            return this.TARGET_NAMESPACE;
        }

        @Override
        public String tagName() {
            return this.ELEMENT_TAG;
        }
    }
}
