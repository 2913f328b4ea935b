package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PolicyElement extends ContainerElement implements TargetNamespace {
    /** Contains the following child elements:
     *  - PolicyType   == <PolicyTypeElement>
     *  - PolicyKey    == <PolicyKeyElement>
     *  - Status       == <StatusElement>
     *  - Data         == <DataElement>
     */
    public static final String ELEMENT_TAG = "Policy";

    public final StatusElement mStatus;
    public final PolicyTypeElement mPolicyType;
    public final PolicyKeyElement mPolicyKey;
    public final DataElement mData; // optional

    /**
     * Children are added in the order PolicyType, PolicyKey, Status, Data, whatever the parameter
     * order. Data may be null.
     */
    private PolicyElement(StatusElement status, PolicyTypeElement policyType, PolicyKeyElement policyKey, DataElement data) {
        addChild(mPolicyType = policyType);
        addChild(mPolicyKey = policyKey);
        addChild(mStatus = status);
        addChild(mData = data);
    }

    /**
     * Builds a Policy with Data left null.
     */
    public PolicyElement(StatusElement status, PolicyTypeElement policyType, PolicyKeyElement policyKey) {
        this(status, policyType, policyKey, null);
    }

    /**
     * Children may come in any order. Unknown tags are ignored, a repeated tag replaces the
     * earlier one, and any missing child is passed on as null. Every child must be an element,
     * since each is cast to Element.
     */
    public static PolicyElement createInstance(Element ele) {
        DataElement dataEle = null;
        StatusElement statusEle = null;
        PolicyTypeElement policyTypeEle = null;
        PolicyKeyElement policyKeyEle = null;

        for(int ii = 0, jj = ele.getChildCount(); ii < jj; ++ii) {
            Element child = (Element)ele.getChild(ii);
            String child_tag = child.getName();
            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                statusEle = StatusElement.createInstance(child);
            } else if (child_tag.equals("PolicyType")) {
                policyTypeEle = PolicyTypeElement.createInstance(child);
            } else if (child_tag.equals(PolicyKeyElement.ELEMENT_TAG)) {
                policyKeyEle = PolicyKeyElement.createInstance(child);
            } else if (child_tag.equals("Data")) {
                dataEle = DataElement.createInstance(child);
            }
        }

        return new PolicyElement(statusEle, policyTypeEle, policyKeyEle, dataEle);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }

    /**
     * Server replies and client acknowledgements use the same Status tag, so the constants below
     * come in two sets with overlapping numbers.
     */
    public static final class StatusElement extends EnumerationElement implements TargetNamespace {
        /** The overall success status of the message.
         * Values without a matching constant are treated as global error statuses:
         *
         *      2 - policy not defined
         *      3 - unknown policy type
         *      4 - policy data corrupted on server
         *      5 - policy and policy key mismatch
         */
        public static final String ELEMENT_TAG = "Status";

        // A 1 indicates success of the request.
        public static final StatusElement SUCCESS = new StatusElement(1, "Success");

        // A 2 indicates that the policy is not defined for the given client
        public static final StatusElement NO_POLICY = new StatusElement(2, "There is no policy for this client.");

        // A 3 indicates that the server does not recognize the PolicyType
        // value specified by the client in the PolicyType element.
        public static final StatusElement UNKNOWN_POLICY_TYPE = new StatusElement(3, "Unknown <PolicyType> value.");

        // A 4 indicates that the server detected corrupted data when attempting
        // to obtain the policy data.
        public static final StatusElement POLICY_DATA_CORRUPTED = new StatusElement(4, "The policy data on the server is corrupted (possibly tampered with).");

        // A 5 indicates that the client is acknowledging a different policy key than the one currently on the server.
        public static final StatusElement WRONG_POLICY_KEY = new StatusElement(5, "The client is acknowledging the wrong policy key.");

        // A 2 sent by the client indicates that the policy was only partially applied.
        public static final StatusElement PARTIAL_SUCCESS = new StatusElement(2, "Partial success (at least the PIN was enabled).");

        // A 3 sent by the client indicates that the policy was not applied at all.
        public static final StatusElement NOT_APPLIED = new StatusElement(3, "The client did not apply the policy at all.");

        // A 4 sent by the client indicates that it claims to have been provisioned by a third party.
        public static final StatusElement PROVISION_CLAIMED = new StatusElement(4, "The client claims to have been provisioned by a third party.");

        private StatusElement(int value, String description) { super(value, description); }
        private StatusElement(String value, String description) { this(Integer.parseInt(value), description); }

        /**
         * Parsing maps 2 to 4 only to the server meanings, so PARTIAL_SUCCESS, NOT_APPLIED and
         * PROVISION_CLAIMED are never returned here even though they share those numbers.
         */
        private static StatusElement getInstance(int value) {
            StatusElement rc = null;
            switch(value) {
            case 1:
                rc = SUCCESS;
                break;
            case 2:
                rc = NO_POLICY;
                break;
            case 3:
                rc = UNKNOWN_POLICY_TYPE;
                break;
            case 4:
                rc = POLICY_DATA_CORRUPTED;
                break;
            case 5:
                rc = WRONG_POLICY_KEY;
                break;
            // Any other value, such as 0 or 6, gets a fresh instance on every call, so it never
            // matches a constant by identity.
            default:
                System.err.println("Unknown Status: " + value);
                rc = new StatusElement(value, "Global error status.");
                break;
            }
            return rc;
        }
        /**
         * Non-numeric or empty text throws NumberFormatException from here, and it is not caught
         * in this class.
         */
        private static StatusElement getInstance(String status) {
            return getInstance(Integer.parseInt(status));
        }

        /**
         * The first child must be text. An element without content passes "" on.
         */
        public static StatusElement createInstance(Element ele) {
            return getInstance(ele.getChildCount() > 0 ?
                               (String)ele.getChild(0) : "");
        }

        public Namespace targetNamespace() { return TARGET_NAMESPACE; }
        public String tagName() { return ELEMENT_TAG; }
    }
}
