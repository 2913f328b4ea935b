/*
 * Wraps the StartTime date-time string of the ResolveRecipients namespace and keeps it out of the
 * request for protocol versions older than 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "StartTime";

  private StartTimeElement(final String dateStr)
  {
    super(dateStr);
  }

  public static StartTimeElement createInstance(final String dateStr)
  {
    // Null input yields null rather than an element holding null.
    return dateStr != null ? new StartTimeElement(dateStr) : null;
  }

  public static StartTimeElement createInstance(final Element element)
  {
    // An element without text is read as "", which still creates an instance holding the empty
    // string.
    return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
  }

  // Only serialized for EAS 14.0 and later.
  @Override
  public StringBuffer makeupRequestXML(
    final StringBuffer xml,
    final Namespace defaultNamespace,
    final Namespace[] declaredNamespaces,
    final EASVersion easVersion,
    final BaseElement parentElement)
  {
    // An older version compares below EAS_14_0 and gets the buffer back untouched, while 14.0
    // itself and newer versions go to the parent's serializer.
    if (easVersion.compareTo(EASVersion.EAS_14_0) >= 0)
    {
      return super.makeupRequestXML(xml, defaultNamespace, declaredNamespaces, easVersion, parentElement);
    }
    else
    {
      return xml;
    }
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
