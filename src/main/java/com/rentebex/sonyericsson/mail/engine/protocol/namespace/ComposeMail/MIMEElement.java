package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Holds the MIME text of the ComposeMail namespace, made from a string or from the first text
 * child of a parsed kxml2 Element. Null input gives null, so callers can pass an absent value
 * without a separate check. The tag is written into a request only for protocol versions at or
 * above EAS_14_0.
 */
public final class MIMEElement extends StringElement
                                  implements TargetNamespace
{
  public final static String ELEMENT_TAG = "MIME";
  
  private MIMEElement(final String subject) {
    super(subject);
  }
    
  public static MIMEElement createInstance(final String subject)
  {
    return subject != null ? new MIMEElement(subject) : null;
  }
  
  public static MIMEElement createInstance(final Element ele)
  {
    // With no children, "" is passed on and wrapped. A first child that is not a String throws
    // ClassCastException at the cast.
    String vObj = (ele.getChildCount() > 0) ? (String)ele.getChild(0) : "";
    return createInstance(vObj);
  }
  
  @Override
  public StringBuffer makeupRequestXML(final StringBuffer xmlbuff,
                                       final Namespace def_ns,
                                       final Namespace[] added_ns,
                                       final EASVersion version,
                                       final BaseElement parent)
  {
    // Only versions at or above EAS_14_0 reach the superclass writer; older ones leave the buffer
    // as it was.
    return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? super.makeupRequestXML(xmlbuff, def_ns, added_ns, version, parent) : xmlbuff;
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
