/*
 * Carries the OnlineMeetingExternalLink text of a calendar item as a StringElement in the Calendar
 * target namespace. It is written into request XML only for version 14.1 or later. The Element
 * factory reads the first child as text, using empty text when there are no children, and the
 * String factory wraps any non-null text in a new instance. makeupRequestXML checks the version
 * and then hands the work to StringElement.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: OnlineMeetingExternalLink</H1>
 * 
 * <H2>Availability: </H2>
 * <p>
 * Version 14.1 and above.
 * </p>
 */
public final class OnlineMeetingExternalLinkElement
    extends StringElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "OnlineMeetingExternalLink";
    
    // Private constructor.
    private OnlineMeetingExternalLinkElement(String str)
    {
        super(str);
    }

    // Factory method.
    public static OnlineMeetingExternalLinkElement createInstance(String str)
    {
        // Null yields null; empty text still yields an instance.
        return (null != str ? new OnlineMeetingExternalLinkElement(str) : null);
    }

    // Factory method.
    public static OnlineMeetingExternalLinkElement createInstance(Element element)
    {
        // A childless element produces an instance holding an empty string.
        return createInstance((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer makeupRequestXML(StringBuffer stringBuffer, Namespace defaultNamespace, Namespace[] declaredNamespace,
        EASVersion version, BaseElement topLevelElement)
    {
        // Any version below 14.1 returns the buffer unchanged, leaving the element out of the
        // request; 14.1 itself passes.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0)
        {
            return super.makeupRequestXML(stringBuffer, defaultNamespace, declaredNamespace, version, topLevelElement);
        }
        return stringBuffer;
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
