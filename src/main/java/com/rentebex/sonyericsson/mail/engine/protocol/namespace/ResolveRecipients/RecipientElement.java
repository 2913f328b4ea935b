/*
 * Models one Recipient entry of a ResolveRecipients response, built by parsing a kXML DOM element.
 * createInstance walks the children once, turns each known tag into its typed element through that
 * type's own factory, and passes the results to the private constructor. The constructor keeps
 * them in public final fields and registers them with addChild. Certificates and Picture may occur
 * several times and become arrays, while the other children hold one value each.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class RecipientElement extends ContainerElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "Recipient";

  public final TypeElement mType;
  public final DisplayNameElement mDisplayName;
  public final EmailAddressElement mEmailAddress;

  public final AvailabilityElement mAvailability;
  public final CertificatesElement[] mCertificates;
  public final PictureElement[] mPicture;

  private RecipientElement(TypeElement type, DisplayNameElement displayName, EmailAddressElement emailAddress, CertificatesElement[] certificates, AvailabilityElement availability,
    PictureElement[] picture)
  {
    mType = type;
    addChild(type);
    mDisplayName = displayName;
    addChild(displayName);
    mEmailAddress = emailAddress;
    addChild(emailAddress);
    // Availability is registered before the certificates, not in the constructor's parameter
    // order.
    mAvailability = availability;
    addChild(availability);
    mCertificates = certificates;
    addChild(certificates);
    mPicture = picture;
    addChild(picture);
  }

  static RecipientElement createInstance(final Element element)
  {
    TypeElement newType = null;
    DisplayNameElement newDisplayName = null;
    EmailAddressElement newEmailAddress = null;
    // Repeatable children are gathered in Vectors and turned into arrays at the end, so a
    // recipient without them gets empty arrays, not null.
    final Vector<CertificatesElement> newCertificates = new Vector<CertificatesElement>();
    AvailabilityElement newAvailability = null;
    final Vector<PictureElement> newPicture = new Vector<PictureElement>();

    final int childCount = element.getChildCount();
    for (int iChild = 0; iChild < childCount; iChild++)
    {
      final Element child = (Element) element.getChild(iChild);
      // Unknown tags fall through every branch and are ignored. A repeated single-valued tag
      // overwrites the earlier one, so the last one wins.
      final String tag = child.getName();

      if (tag.equals(TypeElement.ELEMENT_TAG))
      {
        newType = TypeElement.createInstance(child);
      }
      else if (tag.equals("DisplayName"))
      {
        newDisplayName = DisplayNameElement.createInstance(child);
      }
      else if (tag.equals("EmailAddress"))
      {
        newEmailAddress = EmailAddressElement.createInstance(child);
      }
      else if (tag.equals("Availability"))
      {
        newAvailability = AvailabilityElement.createInstance(child);
      }
      else if (tag.equals("Certificates"))
      {
        newCertificates.add(CertificatesElement.createInstance(child));
      }
      else if (tag.equals(PictureElement.ELEMENT_TAG))
      {
        // Each Picture child is parsed in its response form, including its status and data.
        newPicture.add(PictureElement.createInstance(child));
      }
    }

    return new RecipientElement(newType, newDisplayName, newEmailAddress, newCertificates.toArray(new CertificatesElement[0]), newAvailability, newPicture.toArray(new PictureElement[0]));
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
