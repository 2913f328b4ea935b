/*
 * Holds the AccountId string of the ComposeMail namespace. It is made from text or from the first
 * text child of a parsed kxml2 Element, and null text gives null. The element is written to a
 * request only for protocol versions at or above EAS_14_1. That is a later threshold than the
 * EAS_14_0 used by sibling classes such as ClientIdElement and ItemIdElement.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AccountIdElement extends StringElement
                                    implements TargetNamespace
{
  public final static String ELEMENT_TAG = "AccountId";

  private AccountIdElement(String accountId) {
    super(accountId);
  }
    
  public static AccountIdElement createInstance(String accountId)
  {
    return accountId != null ? new AccountIdElement(accountId) : null;
  }
  
  public static AccountIdElement createInstance(final Element ele)
  {
    // An element without children yields "", so the result is an element holding the empty string,
    // not null.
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
    // For EAS_14_0 or any other version ordered below EAS_14_1, the buffer returns unchanged and
    // the tag is left out.
    return (version.compareTo(EASVersion.EAS_14_1) >= 0) ? super.makeupRequestXML(xmlbuff, def_ns, added_ns, version, parent) : xmlbuff;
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
