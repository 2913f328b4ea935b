/*
 * Holds the EndTime value of a Settings Get block as a DateTimeElement, taking the text of the
 * parsed node's first child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Settings/Get/EndTime
 */
public final class EndTimeElement extends DateTimeElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "EndTime";

  
  public EndTimeElement(final String endTime)
  {
    super(endTime);
  }
  
  
  public final static EndTimeElement createInstance(final Element element)
  {
    // A node without children yields the empty string rather than null, so an instance is still
    // created.
    return new EndTimeElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
