package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Holds the ItemId string of the ComposeMail namespace, created from text or from the first text
 * child of a parsed kxml2 Element. Null text yields null. Request output includes the tag only
 * when the protocol version is at or above EAS_14_0.
 */
public final class ItemIdElement extends StringElement
                                 implements TargetNamespace
{
  public final static String ELEMENT_TAG = "ItemId";

  private ItemIdElement(String itemId) {
    super(itemId);
  }
    
  public static ItemIdElement createInstance(String itemId)
  {
    return itemId != null ? new ItemIdElement(itemId) : null;
  }
  
  public static ItemIdElement createInstance(final Element ele)
  {
    // No children means "" is wrapped rather than null being returned; a non-String first child
    // makes the cast fail with ClassCastException.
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
    // For versions ordered before EAS_14_0, the tag is dropped by returning the buffer unchanged.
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
