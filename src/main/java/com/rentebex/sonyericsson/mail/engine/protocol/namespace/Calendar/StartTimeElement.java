/*
 * Carries the StartTime date text for the Calendar namespace, created from a string or from the
 * first text child of a parsed kxml2 Element; only null text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement
                                    implements TargetNamespace
{
  public final static String ELEMENT_TAG = "StartTime";
  
  private StartTimeElement(final String dateStr) {
    super(dateStr);
  }
    
  public static StartTimeElement createInstance(final String dateStr)
  {
    return dateStr != null ? new StartTimeElement(dateStr) : null;
  }
  
  public static StartTimeElement createInstance(final Element ele)
  {
    // An empty element passes "", which is not null, so it still yields an element wrapping the
    // empty string. A non-String first child makes the cast throw ClassCastException.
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
