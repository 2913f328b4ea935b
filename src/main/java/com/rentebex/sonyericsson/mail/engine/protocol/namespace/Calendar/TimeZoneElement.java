/*
 * Carries the TimeZone text of the Calendar namespace, made from a string or from the first text
 * child of a parsed kxml2 Element. Null text gives null, and the text is not checked here.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TimezoneElement;

import org.kxml2.kdom.Element;

public final class TimeZoneElement extends TimezoneElement
                                   implements TargetNamespace
{
  public final static String ELEMENT_TAG = "TimeZone";
  
  private TimeZoneElement(final String tmZone)
  {
    super(tmZone);
  }
    
  public static TimeZoneElement createInstance(final String tmZone)
  {
    return tmZone != null ? new TimeZoneElement(tmZone) : null;
  }
  
  public static TimeZoneElement createInstance(final Element ele)
  {
    // A childless element becomes an element wrapping "", because the string factory rejects only
    // null input.
    String vObj = (ele.getChildCount() > 0) ? (String)ele.getChild(0) : "";
    return createInstance(vObj);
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
