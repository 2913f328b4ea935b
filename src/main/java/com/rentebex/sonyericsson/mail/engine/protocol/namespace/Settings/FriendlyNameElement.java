/*
 * Wraps the device friendly name of Settings DeviceInformation as a StringElement, built from a
 * parsed node's first child text or from a caller's string.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Settings/Set/DeviceInformation/FriendlyName
 */
public final class FriendlyNameElement extends StringElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "FriendlyName";

  
  public FriendlyNameElement(final String friendlyName)
  {
    super(friendlyName);
  }

  
  public final static FriendlyNameElement createInstance(final Element element)
  {
    // With no child text the name becomes the empty string, not null.
    return new FriendlyNameElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
