/*
 * Holds the UID string of the Calendar namespace, created from text or from a parsed kxml2
 * Element; null input gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UidElement extends StringElement
                              implements TargetNamespace
{
  public final static String ELEMENT_TAG = "UID";
  
  private UidElement(final String uid) {
    super(uid);
  }
    
  /**
   * Any non-null text is wrapped as given, including the empty string that a childless Element
   * produces.
   */
  public static UidElement createInstance(final String subject)
  {
    return subject != null ? new UidElement(subject) : null;
  }
  
  public static UidElement createInstance(final Element ele)
  {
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
