/*
 * Holds the integer Type value of a Recipient entry, parsed from the text of a kXML DOM element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TypeElement extends IntegerElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "Type";

  public TypeElement(final int value)
  {
    super(value);
  }

  /**
   * Text that is null or not a decimal integer gives null rather than an exception, and a bad
   * value such as "x" is logged first.
   */
  private static TypeElement createInstance(final String value)
  {
    if (value != null)
    {
      try
      {
        return new TypeElement(Integer.parseInt(value));
      }
      catch (NumberFormatException e)
      {
        System.err.println("Invalid " + ELEMENT_TAG + ": " + value);
      }
    }
    return null;
  }

  public static TypeElement createInstance(final Element element)
  {
    // With no child text, the empty string is parsed, which fails and so also yields null.
    return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
  }

  @Override
  public Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

  @Override
  public String tagName()
  {
    return ELEMENT_TAG;
  }
}
