/*
 * Holds the integer RecipientCount value of a ResolveRecipients response, parsed from the text of
 * a kXML DOM element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecipientCountElement extends IntegerElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "RecipientCount";

  public RecipientCountElement(final int value)
  {
    super(value);
  }

  /**
   * Returns null rather than throwing for null or non-numeric text. For example, "12" gives 12,
   * while "abc" or "" makes parseInt throw, which is logged and yields null.
   */
  private static RecipientCountElement createInstance(final String value)
  {
    if (value != null)
    {
      try
      {
        return new RecipientCountElement(Integer.parseInt(value));
      }
      catch (NumberFormatException e)
      {
        System.err.println("Invalid " + ELEMENT_TAG + ": " + value);
      }
    }
    return null;
  }

  public static RecipientCountElement createInstance(final Element element)
  {
    // An element without children is parsed as "", so it also ends as null.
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
