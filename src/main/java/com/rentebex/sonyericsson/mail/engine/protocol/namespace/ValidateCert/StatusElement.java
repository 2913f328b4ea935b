/*
 * Maps the numeric Status codes of a ValidateCert response onto shared constants, each pairing the
 * code with a description text. Parsing runs from createInstance, which takes the element's first
 * child text, through getInstance(String), which parses it as an int, to getInstance(int), which
 * picks the matching constant. Codes 0 to 17 return the same shared instance every time. Any other
 * code gets a new instance with a generic text, so reference equality with a constant holds only
 * for known codes.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * &lt;Status&gt;
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Status";

    /**
     * Ids 0 to 17 here must match the cases in getInstance(int). Adding a code needs both a
     * constant and a case, or the new code falls to the default branch.
     */
    public static final StatusElement INVALID_ENTRY             = new StatusElement(0, "Invalid entry.");
    public static final StatusElement SUCCESS                   = new StatusElement(1, "Successful validation.");
    public static final StatusElement PROTOCOL_ERROR            = new StatusElement(2, "Protocol error.");
    public static final StatusElement INVALID_SIGNATURE         = new StatusElement(3, "The signature in the digital ID can't be validated.");
    public static final StatusElement UNTRUSTED_SOURCE          = new StatusElement(4, "The digital ID was issued by an untrusted source.");
    public static final StatusElement IMPROPER_CERTIFICATE_CHAIN= new StatusElement(5, "The certificate chain that contains the digital ID was not created properly.");
    public static final StatusElement INVALID_ID                = new StatusElement(6, "The digital ID is not valid for signing e-mail messages.");
    public static final StatusElement EXPIRED_ID                = new StatusElement(7, "The digital ID used to sign the message has expired or is not yet valid.");
    public static final StatusElement INCONSISTENT_PERIOD       = new StatusElement(8, "The time periods during which the digital IDs in the certificate chain are not consistent.");
    public static final StatusElement IMPROPER_USAGE            = new StatusElement(9, "A certificate is being used for a purpose other than what it was specified for.");
    public static final StatusElement INCORRECT_INFO            = new StatusElement(10, "Information associated with the digital ID is missing or incorrect.");
    public static final StatusElement NOT_ENOUGH_AUTHORITY      = new StatusElement(11, "A certificate that can only be used as an end-entity is being used as a certification authority (CA), "
                                                                                    + "or a CA that can only be used as an end-entity is being used as a certificate.");
    public static final StatusElement UNMATCHED_ID              = new StatusElement(12, "The digital ID doesn't match the recipient's e-mail address.");
    public static final StatusElement UNTRUSTED_ID              = new StatusElement(13, "The digital ID used to sign this message has been revoked. This can indicate that the "
                                                                                    + "issuer of the digital ID no longer trusts the sender, the digital ID was reported stolen, "
                                                                                    + "or the digital ID was compromised.");
    public static final StatusElement NOT_CONTACTED             = new StatusElement(14, "The validity of the digital ID can't be determined because the server that provides this "
                                                                                    + "information can't be contacted.");
    public static final StatusElement REVOKED_ID                = new StatusElement(15, "A digital ID in the chain has been revoked by the authority that issued it.");
    public static final StatusElement NOT_DETERMINED            = new StatusElement(16, "The digital ID can't be validated because its revocation status can't be determined.");
    public static final StatusElement SERVER_ERROR              = new StatusElement(17, "An unknown server error has occurred.");
    

    /**
     * Private, so outside this class only the constants and the lookup methods supply instances.
     */
    private StatusElement(int enumId, String pureText) {
        super(enumId, pureText);
    }

    /**
     * Parses the id with Integer.parseInt, which throws NumberFormatException for text that is not
     * an integer.
     */
    private StatusElement(String enumId, String pureText) {
        this(Integer.parseInt(enumId), pureText);
    }

    /**
     * Resolves a code by an exact switch. For example, 7 gives EXPIRED_ID and 15 gives REVOKED_ID.
     * For 42 it logs "Unknown Status: 42" to standard error and returns a fresh instance with id
     * 42, so the numeric code is kept even when it is unknown.
     */
    private static StatusElement getInstance(int value) {
        StatusElement res;
        switch (value) {
        case 0:
            res = INVALID_ENTRY;
            break;
        case 1:
            res = SUCCESS;
            break;
        case 2:
            res = PROTOCOL_ERROR;
            break;
        case 3:
            res = INVALID_SIGNATURE;
            break;
        case 4:
            res = UNTRUSTED_SOURCE;
            break;
        case 5:
            res = IMPROPER_CERTIFICATE_CHAIN;
            break;
        case 6:
            res = INVALID_ID;
            break;
        case 7:
            res = EXPIRED_ID;
            break;
        case 8:
            res = INCONSISTENT_PERIOD;
            break;
        case 9:
            res = IMPROPER_USAGE;
            break;
        case 10:
            res = INCORRECT_INFO;
            break;
        case 11:
            res =  NOT_ENOUGH_AUTHORITY;
            break;
        case 12:
            res =  UNMATCHED_ID;
            break;
        case 13:
            res =  UNTRUSTED_ID;
            break;
        case 14:
            res =  NOT_CONTACTED;
            break;
        case 15:
            res =  REVOKED_ID;
            break;
        case 16:
            res =  NOT_DETERMINED;
            break;
        case 17:
            res =  SERVER_ERROR;
            break;
        // A new object is made for each unknown code, so two lookups of the same unknown value do
        // not return the same instance.
        default: {
            System.err.println("Unknown Status: " + value);
            res =  new StatusElement(value, "Global error status.");
            break;
            }
        }
        return res;
    }

    /*package*/ static StatusElement getInstance(String value) {
        return getInstance(Integer.parseInt(value));
    }

    /**
     * Reads the first child as the code text. There is no null check as in the Tasks factories, so
     * when parsing succeeds the result is always a StatusElement.
     */
    public static StatusElement createInstance(Element element) {
        return getInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
