/*
 * Carries the Subject text of the Calendar namespace, built from a string or a parsed kxml2
 * Element, and returns null only for null input.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubjectElement extends StringElement
                                  implements TargetNamespace
{
  public final static String ELEMENT_TAG = "Subject";
  
  private SubjectElement(final String subject) {
    super(subject);
  }
    
  public static SubjectElement createInstance(final String subject)
  {
    return subject != null ? new SubjectElement(subject) : null;
  }
  
  public static SubjectElement createInstance(final Element ele)
  {
    // With no children the empty string is used, so a parsed empty Subject becomes an element
    // holding "" rather than null.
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
