/*
 * Models the Picture container of the ResolveRecipients namespace in two forms: a request form
 * that carries only the maximum picture size and count, and a response form parsed from a kXML DOM
 * element that also carries a status and picture data. Both factories end in the one private
 * constructor, which stores each child in a public final field and registers it with addChild. On
 * output, makeupRequestXML drops the whole element for protocol versions older than 14.1.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PictureElement extends ContainerElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "Picture";

  public final MaxSizeElement mMaxSize;
  public final MaxPicturesElement mMaxPictures;

  public final StatusElement mStatus;
  public final DataElement mData;

  private PictureElement(final MaxSizeElement maxSize, final MaxPicturesElement maxPictures, final StatusElement status, final DataElement data)
  {
    mMaxSize = maxSize;
    addChild(maxSize);
    mMaxPictures = maxPictures;
    addChild(maxPictures);
    mStatus = status;
    addChild(status);
    mData = data;
    addChild(data);
  }

  /**
   * Request form: only the two limits are set, and status and data stay null.
   */
  static PictureElement createInstance(final String maxSize, final String maxPictures)
  {
    final MaxSizeElement newMaxSize = MaxSizeElement.createInstance(maxSize);
    final MaxPicturesElement newMaxPictures = MaxPicturesElement.createInstance(maxPictures);
    return new PictureElement(newMaxSize, newMaxPictures, null, null);
  }

  /**
   * Response form: unrecognised child tags are skipped, and when a tag repeats, the last
   * occurrence wins. Any child that never appears leaves its field null.
   */
  static PictureElement createInstance(final Element element)
  {
    MaxSizeElement newMaxSize = null;
    MaxPicturesElement newMaxPictures = null;
    StatusElement newStatus = null;
    DataElement newData = null;

    final int childCount = element.getChildCount();
    for (int iChild = 0; iChild < childCount; iChild++)
    {
      final Element child = (Element) element.getChild(iChild);
      final String tag = child.getName();

      if (tag.equals("MaxSize"))
      {
        newMaxSize = MaxSizeElement.createInstance(child);
      }
      else if (tag.equals("MaxPictures"))
      {
        newMaxPictures = MaxPicturesElement.createInstance(child);
      }
      else if (tag.equals(StatusElement.ELEMENT_TAG))
      {
        newStatus = StatusElement.createInstance(child);
      }
      else if (tag.equals("Data"))
      {
        newData = DataElement.createInstance(child);
      }
    }

    return new PictureElement(newMaxSize, newMaxPictures, newStatus, newData);
  }

  // Only serialized for EAS 14.1 and later.
  @Override
  public StringBuffer makeupRequestXML(
    final StringBuffer xml,
    final Namespace defaultNamespace,
    final Namespace[] declaredNamespaces,
    final EASVersion easVersion,
    final BaseElement parentElement)
  {
    // For example, with 14.0, compareTo(EAS_14_1) is negative, so the buffer is returned unchanged
    // and nothing of this element, children included, is written.
    if (easVersion.compareTo(EASVersion.EAS_14_1) >= 0)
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
