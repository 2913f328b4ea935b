/*
 * Maps the integer MeetingStatus content of a calendar item onto one of five shared constants in
 * the Calendar target namespace. Data flows from the kXML element, through its first child's text,
 * to the String factory. That factory returns the constant matching the value, so callers can
 * compare results with ==. Values other than 0, 1, 3, 5 and 7, non-numeric text and empty text all
 * produce null after a message on standard error, while null text produces null silently.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: MeetingStatus</H1>
 */
public final class MeetingStatusElement
    extends EnumerationElement
    implements TargetNamespace
{
    
    public static final String ELEMENT_TAG = "MeetingStatus";
    
    /**
     * These constants are the only instances the factories hand out; 2, 4 and 6 have no constant
     * and are rejected.
     */
    public static final MeetingStatusElement IS_NOT_MEETING = new MeetingStatusElement(0,"Is not a meeting.");
    public static final MeetingStatusElement IS_MEETING = new MeetingStatusElement(1,"Is a meeting.");
    public static final MeetingStatusElement MEETING_RECEIVED = new MeetingStatusElement(3,"Meeting received.");
    public static final MeetingStatusElement MEETING_CANCELED = new MeetingStatusElement(5,"Meeting is canceled.");
    public static final MeetingStatusElement MEETING_CANCELED_AND_RECEIVED = new MeetingStatusElement(7,"Meeting is canceled and received.");
    
    // Private constructor.
    private MeetingStatusElement(int enumValue, String description)
    {
        super(enumValue, description);
    }
    // Private constructor.
    private MeetingStatusElement(String value, String description)
    {
        super(Integer.parseInt(value), description);
    }

    public static MeetingStatusElement createInstance(String content)
    {
        if (null != content)
        {
            try
            {
                int enumValue = Integer.parseInt(content);
                // For example, "5" returns MEETING_CANCELED, while "2" falls to default and is
                // reported as invalid.
                switch (enumValue)
                {
                    case 0:
                        return IS_NOT_MEETING;
                    case 1:
                        return IS_MEETING;
                    case 3:
                        return MEETING_RECEIVED;
                    case 5:
                        return MEETING_CANCELED;
                    case 7:
                        return MEETING_CANCELED_AND_RECEIVED;
                    default:
                        break;
                }
            }
            catch (NumberFormatException e)
            {
                // Do nothing.
            }
            // Both unmatched numbers and parse failures reach this line, because the empty catch
            // falls through to it.
            System.err.println("Invalid MeetingStatus: " + content);
        }
        return null;
    }

    // Factory method.
    public static MeetingStatusElement createInstance(Element element)
    {
        // A childless element passes "", which fails to parse and yields null.
        return createInstance((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String tagName()
    {
        return ELEMENT_TAG;
    }
}
