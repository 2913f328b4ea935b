/*
 * Models the ResolveRecipients top-level element, which serves as both the outgoing request and
 * the parsed reply. The public constructor builds a request from To entries and options, leaving
 * status and responses null. createInstance builds a reply from a kXML DOM element, leaving To and
 * options null. Both routes go through one private constructor that stores the four parts and
 * registers them with addChild.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResolveRecipientsElement extends TopLevelElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "ResolveRecipients";

  public final StatusElement mStatus;
  public final ResponseElement[] mResponse;

  public final ToElement[] mTo;
  public final OptionsElement mOptions;

  private ResolveRecipientsElement(final StatusElement status, final ResponseElement[] response, final ToElement[] to, final OptionsElement options)
  {
    mStatus = status;
    addChild(status);
    mResponse = response;
    addChild(response);
    mTo = to;
    addChild(to);
    mOptions = options;
    addChild(options);
  }

  public ResolveRecipientsElement(final ToElement[] to, final OptionsElement options)
  {
    this(null, null, to, options);
  }

  private ResolveRecipientsElement(final StatusElement status, final ResponseElement[] response)
  {
    this(status, response, null, null);
  }

  /**
   * Only Status and Response children are read, and others are skipped. Several Response children
   * are kept in document order, and a reply without any gives an empty array.
   */
  public static ResolveRecipientsElement createInstance(final Element element)
  {
    StatusElement newStatus = null;
    final Vector<ResponseElement> newResponse = new Vector<ResponseElement>();

    final int childCount = element.getChildCount();
    for (int iChild = 0; iChild < childCount; iChild++)
    {
      final Element child = (Element) element.getChild(iChild);
      final String tag = child.getName();

      if (tag.equals(StatusElement.ELEMENT_TAG))
      {
        newStatus = StatusElement.createInstance(child);
      }
      else if (tag.equals(ResponseElement.ELEMENT_TAG))
      {
        newResponse.add(ResponseElement.createInstance(child));
      }
    }

    return new ResolveRecipientsElement(newStatus, newResponse.toArray(new ResponseElement[0]));
  }

  @Override
  public Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

  @Override
  public Namespace[] declaredNamespaces()
  {
    // Returns null instead of an array of extra namespaces for this element.
    return null;
  }

  @Override
  public String tagName()
  {
    return ELEMENT_TAG;
  }
}
