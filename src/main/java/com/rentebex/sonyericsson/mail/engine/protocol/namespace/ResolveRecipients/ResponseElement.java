/*
 * Models one Response entry of a ResolveRecipients reply, built by parsing a kXML DOM element. It
 * pairs the queried To value with its status, the recipient count and the matching recipients.
 * createInstance reads each known child through that type's factory and passes the results to a
 * private constructor, which keeps them in public final fields and registers them with addChild.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResponseElement extends ContainerElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "Response";

  public final StatusElement mStatus;
  public final ToElement mTo;

  public final RecipientCountElement mRecipientCount;
  public final RecipientElement[] mRecipient;

  private ResponseElement(final StatusElement status, final ToElement to, final RecipientCountElement recipientCount, final RecipientElement[] recipient)
  {
    mStatus = status;
    addChild(status);
    mTo = to;
    addChild(to);
    mRecipientCount = recipientCount;
    addChild(recipientCount);
    mRecipient = recipient;
    addChild(recipient);
  }

  public static ResponseElement createInstance(final Element element)
  {
    StatusElement newStatus = null;
    ToElement newTo = null;
    RecipientCountElement newRecipientCount = null;
    // Recipient may repeat, so matches are collected in document order. With none, the array is
    // empty rather than null.
    final Vector<RecipientElement> newRecipient = new Vector<RecipientElement>();

    final int childCount = element.getChildCount();
    for (int iChild = 0; iChild < childCount; iChild++)
    {
      final Element child = (Element) element.getChild(iChild);
      // Other tags are ignored. For Status, To and RecipientCount, a later copy replaces an
      // earlier one.
      final String tag = child.getName();

      if (tag.equals(StatusElement.ELEMENT_TAG))
      {
        newStatus = StatusElement.createInstance(child);
      }
      else if (tag.equals(ToElement.ELEMENT_TAG))
      {
        newTo = ToElement.createInstance(child);
      }
      else if (tag.equals(RecipientCountElement.ELEMENT_TAG))
      {
        // This may still be null when the count text is not a number.
        newRecipientCount = RecipientCountElement.createInstance(child);
      }
      else if (tag.equals(RecipientElement.ELEMENT_TAG))
      {
        newRecipient.add(RecipientElement.createInstance(child));
      }
    }

    return new ResponseElement(newStatus, newTo, newRecipientCount, newRecipient.toArray(new RecipientElement[0]));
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
