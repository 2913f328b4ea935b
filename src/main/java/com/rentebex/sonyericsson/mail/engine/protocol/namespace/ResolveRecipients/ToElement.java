/*
 * Holds the To string of the ResolveRecipients namespace, naming a recipient to resolve in a
 * request or carried back inside a response.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ToElement extends StringElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "To";

  public ToElement(final String to)
  {
    super(to);
  }

  public static ToElement createInstance(final Element element)
  {
    // Unlike the integer elements here, an empty element yields an instance holding "", never
    // null.
    return new ToElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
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
