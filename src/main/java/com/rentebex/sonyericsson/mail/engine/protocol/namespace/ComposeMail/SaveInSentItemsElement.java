package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Marks the SaveInSentItems option of the ComposeMail namespace as a content-free element whose
 * presence is the whole message. A false flag produces null instead of an element, so an unset
 * option never reaches the request. Output is limited to protocol versions at or above EAS_14_0.
 */
public final class SaveInSentItemsElement extends EmptyElement
                                          implements TargetNamespace
{
  public final static String ELEMENT_TAG = "SaveInSentItems";
  
  private SaveInSentItemsElement() { }
  
  public static SaveInSentItemsElement createInstance()
  {
    return new SaveInSentItemsElement();
  }
  
  /**
   * Example: true gives a new element; false gives null, which the caller must treat as leaving
   * the option out.
   */
  public static SaveInSentItemsElement createInstance(final boolean saveInSent)
  {
    SaveInSentItemsElement retVal = saveInSent ? new SaveInSentItemsElement() : null;
    return retVal;
  }
  
  @Override
  public StringBuffer makeupRequestXML(final StringBuffer xmlbuff,
                                       final Namespace def_ns,
                                       final Namespace[] added_ns,
                                       final EASVersion version,
                                       final BaseElement parent)
  {
    // Versions below EAS_14_0 get the buffer back untouched, so the tag is not written even when
    // the element was created.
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
