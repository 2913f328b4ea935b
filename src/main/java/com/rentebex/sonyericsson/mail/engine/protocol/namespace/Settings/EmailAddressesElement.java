/*
 * Turns a parsed EmailAddresses node into objects: createInstance scans the node's children,
 * collects each SmtpAddress child as an SMTPAddressElement and keeps the PrimarySmtpAddress child,
 * then hands both to the private constructor, which stores them in public final fields and adds
 * them as container children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Settings/Get/EmailAddresses
 */
public final class EmailAddressesElement extends ContainerElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "EmailAddresses";

  
  private EmailAddressesElement(final SMTPAddressElement[] smtpAddress, final PrimarySmtpAddressElement primarySmtpAddress)
  {
    mSMTPAddress = smtpAddress;
    addChild(smtpAddress);
    
    mPrimarySmtpAddress = primarySmtpAddress;
    addChild(primarySmtpAddress);
  }
  
  
  public final static EmailAddressesElement createInstance(final Element element)
  {
    final Vector<SMTPAddressElement> smtpAddresses = new Vector<SMTPAddressElement>();
    PrimarySmtpAddressElement primarySmtpAddress = null;

    // Every child node is cast to Element, so the node is expected to hold only element children;
    // tags other than the two below are skipped.
    for (int j = element.getChildCount(), i = 0; i < j; i ++)
    {
      final Element child = (Element)element.getChild(i);
      final String child_tag = child.getName();

      if (child_tag.equals("SmtpAddress"))
      {
        smtpAddresses.add(SMTPAddressElement.createInstance(child));
      }
      else if (child_tag.equals("PrimarySmtpAddress"))
      {
        // A repeated PrimarySmtpAddress overwrites the earlier one, so the last one wins.
        primarySmtpAddress = PrimarySmtpAddressElement.createInstance(child);
      }
    }

    // No SmtpAddress children gives an empty array, never null; a missing PrimarySmtpAddress stays
    // null.
    return new EmailAddressesElement(smtpAddresses.toArray(new SMTPAddressElement[0]), primarySmtpAddress);
  }
  
   
  public final SMTPAddressElement[] mSMTPAddress;
  public final PrimarySmtpAddressElement mPrimarySmtpAddress;

  
  public final Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

  
  public final String tagName()
  {
    return ELEMENT_TAG;
  }
}
