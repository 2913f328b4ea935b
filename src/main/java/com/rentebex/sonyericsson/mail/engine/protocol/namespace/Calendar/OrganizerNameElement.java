/*
 * Holds the Organizer_Name text of a calendar item as a StringElement in the Calendar target
 * namespace. Instances come only from the static factories, since the constructor is private. The
 * Element factory reads the first child as text, or empty text when there is none, and passes it
 * to the String factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: Organizer_Name</H1>
 */
public final class OrganizerNameElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Organizer_Name";
    
    // Private constructor.
    private OrganizerNameElement(String str)
    {
        super(str);
    }

    public static OrganizerNameElement createInstance(String str)
    {
        // Null yields null; empty text still yields an instance.
        return (null != str ? new OrganizerNameElement(str) : null);
    }

    public static OrganizerNameElement createInstance(Element element)
    {
        // A childless element becomes an instance with empty text rather than null.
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
