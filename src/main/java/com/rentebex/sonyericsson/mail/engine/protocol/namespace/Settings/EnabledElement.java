/*
 * Maps the OOF Enabled flag onto two shared instances, FALSE for 0 and TRUE for 1, each with a
 * description; parsing goes from the node's first child text through Integer.parseInt to the
 * switch in getInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Settings/Get/OofMessage/Enabled
 */
public final class EnabledElement extends EnumerationElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "Enabled";
  
  private EnabledElement(int value, String desc)
  {
    super(value, desc);
  }


  private EnabledElement(String value, String desc)
  {
    this(Integer.parseInt(value), desc);
  }
  

  private EnabledElement(int value)
  {
    this(value, null);
  }


  public final static EnabledElement FALSE =
                                   new EnabledElement(0,
                                       "No OOF message is sent while the sending user is OOF.");


  public final static EnabledElement TRUE =
                                   new EnabledElement(1,
                                       "An OOF message is sent while the sending user is OOF.");


  private static EnabledElement getInstance(int value)
  {
    EnabledElement ret = null;

    // Known values return the shared constants, so callers may compare by identity; any other
    // number is logged to standard error and gives null.
    switch (value)
    {
    case 0:
      ret = FALSE;
      break;
    case 1:
      ret = TRUE;
      break;
    default:
      System.err.println("Unknown Enabled: " + value);
      break;
    }

    return ret;
  }

  
  /**
   * Non-numeric text, including an empty string, throws NumberFormatException here, and nothing
   * catches it.
   */
  static EnabledElement getInstance(String value)
  {
    return getInstance(Integer.parseInt(value));
  }
  
  
  public final static EnabledElement createInstance(final Element element)
  {
    // A node with no children therefore throws instead of returning null.
    return getInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
