/*
 * Wraps an integer value as an element tagged "IsLeapMonth" in the Calendar target namespace.
 * Instances are built from text or from a parsed kXML element, and they are written into request
 * XML only when the version is 14.0 or later. The Element factory reads the first child as text
 * and hands it to the String factory, which parses it. Null text yields null; unparsable text also
 * yields null after a message on standard error. Once the version check passes, serialization
 * defers to IntegerElement.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: IsLeapMonth</H1>
 * 
 * <H2>Availability: </H2>
 * <p>
 * Version 14.0 and above.
 * </p>
 */
public final class IsLeapMonthElement
    extends IntegerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "IsLeapMonth";
    
    public IsLeapMonthElement(int enumValue)
    {
        super(enumValue);
    }
    
    // Factory method.
    public static IsLeapMonthElement createInstance(String content)
    {
        if (null != content)
        {
            try
            {
                // Integer.parseInt accepts signed decimal text such as "1" or "-1", and no range
                // check follows, so any int value becomes an instance.
                return new IsLeapMonthElement(Integer.parseInt(content));
            }
            catch (NumberFormatException nfe)
            {
                System.err.println("Invalid value: " + content);
            }
        }
        return null;
    }

    // Factory method.
    public static IsLeapMonthElement createInstance(Element element)
    {
        // An element with no children is treated as empty text, which fails to parse, so the
        // result is null.
        return createInstance((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer makeupRequestXML(StringBuffer stringBuffer, Namespace defaultNamespace, Namespace[] declaredNamespace,
        EASVersion version, BaseElement topLevelElement)
    {
        // For an older version the buffer comes back unchanged, so the element is left out of the
        // request instead of being written.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0)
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
