/*
 * Wraps the IMEI string of Settings DeviceInformation as a StringElement, created either from a
 * given string or from a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Settings/Set/DeviceInformation/IMEI
 */
public final class IMEIElement extends StringElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "IMEI";

  
  public IMEIElement(final String imei)
  {
    super(imei);
  }

  public final static IMEIElement createInstance(final Element element)
  {
    // The first child is cast to String, so it must be text; an empty node gives the empty string.
    return new IMEIElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
