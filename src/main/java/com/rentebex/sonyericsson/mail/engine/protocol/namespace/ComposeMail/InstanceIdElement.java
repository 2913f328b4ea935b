package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Carries the InstanceId of the ComposeMail namespace as date text held by DateTimeElement. It is
 * built from a string or from the first text child of a parsed kxml2 Element, and null text gives
 * null. The element takes part in request output only for protocol versions at or above EAS_14_0.
 */
public final class InstanceIdElement extends DateTimeElement
                                     implements TargetNamespace
{
  public final static String ELEMENT_TAG = "InstanceId";
  
  private InstanceIdElement(final String dateStr) {
    super(dateStr);
  }
    
  public static InstanceIdElement createInstance(final String dateStr)
  {
    return dateStr != null ? new InstanceIdElement(dateStr) : null;
  }
  
  public static InstanceIdElement createInstance(final Element ele)
  {
    // An element with no children passes "", so an element is still created; what DateTimeElement
    // makes of empty text is decided there.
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
    // Below EAS_14_0 nothing is appended, and the same buffer is handed back for the caller to
    // keep writing into.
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
