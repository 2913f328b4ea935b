/*
 * Holds the Organizer_Email text of a calendar item as a StringElement in the Calendar target
 * namespace. Because the constructor is private, instances come only from the factories. The
 * Element factory takes the first child's text, or empty text when there is none, and delegates to
 * the String factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: Organizer_Email</H1>
 */
public final class OrganizerEmailElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Organizer_Email";
    
    // Private constructor.
    private OrganizerEmailElement(String str)
    {
        super(str);
    }

    public static OrganizerEmailElement createInstance(String str)
    {
        // Null yields null; any other text, including an empty string, yields a new instance.
        return (null != str ? new OrganizerEmailElement(str) : null);
    }

    public static OrganizerEmailElement createInstance(Element element)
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
