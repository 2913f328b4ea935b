/*
 * Wraps the operating system language string of Settings DeviceInformation as a StringElement,
 * from a caller's value or from a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Settings/Set/DeviceInformation/OSLanguage
 */
public final class OSLanguageElement extends StringElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "OSLanguage";

  
  public OSLanguageElement(final String osLanguage)
  {
    super(osLanguage);
  }

  
  public final static OSLanguageElement createInstance(final Element element)
  {
    // Without a child node the language is the empty string rather than null.
    return new OSLanguageElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
