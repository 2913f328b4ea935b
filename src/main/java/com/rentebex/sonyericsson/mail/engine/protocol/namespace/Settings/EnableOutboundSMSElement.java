/*
 * Represents the EnableOutboundSMS integer setting: the node's first child text is parsed as an
 * int, and on output the element is written only when the protocol version allows it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Settings/Get/EnableOutboundSMS
 */
public final class EnableOutboundSMSElement extends IntegerElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "EnableOutboundSMS";

  
  public EnableOutboundSMSElement(final int enableOutboundSMS)
  {
    super(enableOutboundSMS);
  }

  
  /**
   * Returns null for null text or for text that Integer.parseInt rejects; the bad value is printed
   * to standard error instead of being thrown.
   */
  private final static EnableOutboundSMSElement createInstance(final String string)
  {
    EnableOutboundSMSElement ret = null;

    if (string != null)
    {
      try
      {
        ret = new EnableOutboundSMSElement(Integer.parseInt(string));
      }
      catch (NumberFormatException numberFormatException)
      {
        System.err.println("Invalid value: " + string);
      }
    }

    return ret;
  }

  
  public final static EnableOutboundSMSElement createInstance(final Element element)
  {
    // With no child the empty string is passed, which fails to parse, so the result is null.
    return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
  }
  
  
  public final StringBuffer makeupRequestXML(StringBuffer xml, final Namespace defaultNamespace, final Namespace[] declaredNamespace, final EASVersion easVersion, final BaseElement parent)
  {
    // Only EAS 14.1 and later get the element; for older versions the buffer comes back unchanged
    // and the tag is left out of the request.
    if (easVersion.compareTo(EASVersion.EAS_14_1) >= 0)
    {
      xml = super.makeupRequestXML(xml, defaultNamespace, declaredNamespace, easVersion, parent);
    }
    
    return xml;
  }
  
  
  public final Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

  
  public final String tagName()
  {
    return ELEMENT_TAG;
  }
}
