/*
 * Wraps the operating system string of Settings DeviceInformation as a StringElement, from a
 * caller's value or a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Settings/Set/DeviceInformation/OS
 */
public final class OSElement extends StringElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "OS";

  
  public OSElement(final String os)
  {
    super(os);
  }

  
  public final static OSElement createInstance(final Element element)
  {
    // An empty node becomes the empty string; the first child is cast to String, so it must be
    // text.
    return new OSElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
