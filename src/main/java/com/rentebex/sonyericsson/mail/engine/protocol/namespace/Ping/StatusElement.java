/*
 * Models the Ping Status element as an enumeration of numeric codes, where each shared constant
 * pairs a code from 1 to 8 with a description. createInstance takes the text of a parsed Status
 * element, converts it to an int and maps it through getInstance to the matching constant. Codes
 * outside 1 to 8 get a fresh instance instead. Both constructors are private, so new values are
 * created only inside this class.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements TargetNamespace {

    // constants
    public static final String ELEMENT_TAG = "Status";

    // static element constanst
    public static final StatusElement
        INTERVAL_EXPIRED =
            new StatusElement(1,
                "The heartbeat interval expired before any changes occurred " +
                "in the folders that are being monitored. The client should " +
                "reissue the Ping command request."),
        CHANGES_OCCURRED =
            new StatusElement(2,
                "Changes occurred in at least one of the folders that were " +
                "being monitored. The response includes the folders in which " +
                "these changes have occurred."),
        NOT_ENOUGH_PARAMETER =
            new StatusElement(3,
                "The client Ping command request did not specify all the " +
                "necessary parameters. The client is expected to issue a " +
                "Ping request that includes both the heartbeat interval and " +
                "the folder list."),
        REQUEST_ERROR =
            new StatusElement(4,
                "There is a general error in the Ping request that was " +
                "issued by the client, which can be caused by poorly " +
                "formatted WAP Binary XML (WBXML)."),
        INTERVAL_OUT_OF_RANGE =
            new StatusElement(5,
                "The heartbeat interval that was specified by the client is " +
                "outside the range that was set by the server administrator. " +
                "If the specified interval was too great, the returned " +
                "interval will be the maximum allowed value. If the " +
                "specified interval was too low, the returned interval will " +
                "be the minimum allowed value."),
        TOO_MANY_FOLDERS =
            new StatusElement(6,
                "The Ping command request specified more folders to monitor " +
                "for changes than is allowed by the limit that was " +
                "configured by the server administrator. The response " +
                "specifies the limit in the MaxFolders element."),
        FOLDER_SYNC_REQUIRED =
            new StatusElement(7,
                "The client specified a folder that has been moved or " +
                "deleted or the server that the client has been accessing " +
                "has been upgraded from Microsoft Exchange Server 2003 " +
                "Service Pack 1 (SP1) to Exchange 2003 SP2. The client " +
                "should issue a FolderSync request."),
        ERROR_OCCURRED =
            new StatusElement(8,
                "An error has occurred. The client should reissue the Ping " +
                "request.");

    /**
     * Returns the shared constant for codes 1 through 8, so 2 maps to CHANGES_OCCURRED and is
     * identical to it. Any other code, such as 9 or 0, is logged and wrapped in a new
     * StatusElement with a generic description; that object equals none of the constants by
     * identity.
     */
    private static StatusElement getInstance(int status) {

        StatusElement status_element;

        switch (status) {
        case 1: status_element = INTERVAL_EXPIRED; break;
        case 2: status_element = CHANGES_OCCURRED; break;
        case 3: status_element = NOT_ENOUGH_PARAMETER; break;
        case 4: status_element = REQUEST_ERROR; break;
        case 5: status_element = INTERVAL_OUT_OF_RANGE; break;
        case 6: status_element = TOO_MANY_FOLDERS; break;
        case 7: status_element = FOLDER_SYNC_REQUIRED; break;
        case 8: status_element = ERROR_OCCURRED; break;
        default:
            System.err.println("Unknown Status: " + status);
            status_element = new StatusElement(status, "Global error status.");
            break;
        }

        return status_element;
    }

    /**
     * Integer.parseInt is not guarded here, so empty or non-numeric text throws
     * NumberFormatException out of this method and out of createInstance. The HeartbeatInterval
     * and MaxFolders parsers return null in that case instead.
     */
    static StatusElement getInstance(String status) {
        return getInstance(Integer.parseInt(status));
    }

    public static StatusElement createInstance(Element status) {
        // Passes the first child's text, or the empty string for an element with no children,
        // which then fails to parse.
        return getInstance((status.getChildCount() > 0)? (String)status.getChild(0) : "");
    }

    private StatusElement(int status, String description) {
        super(status, description);
    }

    /**
     * Converts the code text with Integer.parseInt before delegating, so it throws
     * NumberFormatException on text that is not a decimal int.
     */
    private StatusElement(String status, String description) {
        this(Integer.parseInt(status), description);
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "Status";
    }
}
