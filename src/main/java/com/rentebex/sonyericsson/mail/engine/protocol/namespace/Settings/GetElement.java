/*
 * Models the Settings Get block in both directions. Requests are built empty or with just a
 * BodyType; for responses, createInstance scans the parsed node's children, builds the matching
 * elements and passes them to a private constructor. Each value lands in a public final field and
 * is also added as a container child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.RightsManagementTemplatesElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Settings/Get
 */
public final class GetElement extends ContainerElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "Get";
  
  /**
   * Request form carrying only a BodyType; every response field stays null.
   */
  public GetElement(final BodyTypeElement bodyType)
  {
    this(bodyType, null, null, null, null, null, null, null);
  }
  
  /**
   * Empty request form: all fields, BodyType included, are null.
   */
  public GetElement()
  {
    this(null, null, null, null, null, null, null, null);
  }
  
  /**
   * Response form used by createInstance; BodyType is always null because this path passes null
   * for it.
   */
  private GetElement(final OofStateElement oofState, final StartTimeElement startTime, final EndTimeElement endTime, final OofMessageElement[] oofMessageList, final EmailAddressesElement emailAddresses, final AccountsElement accounts, final RightsManagementTemplatesElement rmTemplates)
  {
    this(null, oofState, startTime, endTime, oofMessageList, emailAddresses, accounts, rmTemplates);
  }

  
  private GetElement(final BodyTypeElement bodyType, final OofStateElement oofState, final StartTimeElement startTime, final EndTimeElement endTime, final OofMessageElement[] oofMessageList, final EmailAddressesElement emailAddresses, final AccountsElement accounts, final RightsManagementTemplatesElement rmTemplates)
  {
    // Children are added in the order of these statements, which puts Accounts before
    // EmailAddresses, unlike the parameter order.
    mBodyType = bodyType;
    addChild(bodyType);

    mOofState = oofState;
    addChild(oofState);
    
    mStartTime = startTime;
    addChild(startTime);
    
    mEndTime = endTime;
    addChild(endTime);
    
    mOofMessage = oofMessageList;
    addChild(oofMessageList);
    
    mAccounts = accounts;
    addChild(accounts);
    
    mEmailAddresses = emailAddresses;
    addChild(emailAddresses);
    
    mRMTemplates = rmTemplates;
    addChild(rmTemplates);
  }
  
  
  /**
   * Each recognised tag is parsed by its own element class and other tags are skipped; a BodyType
   * child is not read, so a parsed Get has a null mBodyType.
   */
  public final static GetElement createInstance(final Element element)
  {
    final Vector<OofMessageElement> oofMessageList= new Vector<OofMessageElement>();
    OofStateElement oofState = null;
    StartTimeElement startTime = null;
    EndTimeElement endTime = null;
    EmailAddressesElement emailAddresses = null;
    AccountsElement accounts = null;
    RightsManagementTemplatesElement rmTemplates = null;

    // Every child is cast to Element, so the node must hold only element children.
    for (int j = element.getChildCount(), i = 0; i < j; i ++)
    {
      final Element child = (Element)element.getChild(i);
      final String child_tag = child.getName();

      // For single-valued tags a repeated child overwrites the earlier one, so the last occurrence
      // wins.
      if (child_tag.equals("OofState"))
      {
        oofState = OofStateElement.createInstance(child);
      }
      else if (child_tag.equals("StartTime"))
      {
        startTime = StartTimeElement.createInstance(child);
      }
      else if (child_tag.equals(EndTimeElement.ELEMENT_TAG))
      {
        endTime = EndTimeElement.createInstance(child);
      }
      else if (child_tag.equals(OofMessageElement.ELEMENT_TAG))
      {
        // OofMessage may repeat; every occurrence is kept, in document order.
        oofMessageList.add(OofMessageElement.createInstance(child));
      }
      else if (child_tag.equals(EmailAddressesElement.ELEMENT_TAG))
      {
        emailAddresses = EmailAddressesElement.createInstance(child);
      }
      else if (child_tag.equals("Accounts"))
      {
        accounts = AccountsElement.createInstance(child);
      }
      else if (child_tag.equals("RightsManagementTemplates"))
      {
        rmTemplates = RightsManagementTemplatesElement.createInstance(child);
      }
    }

    // No OofMessage children gives an empty array, not null; other missing children stay null.
    return new GetElement(oofState, startTime, endTime, oofMessageList.toArray(new OofMessageElement[0]), emailAddresses, accounts, rmTemplates);
  }
  
    
  /**
   * Fields are public as well as exposed through getters; mBodyType and mEmailAddresses have no
   * getter.
   */
  public final BodyTypeElement mBodyType;
  public final OofStateElement mOofState;
  public final StartTimeElement mStartTime;
  public final EndTimeElement mEndTime;
  public final OofMessageElement[] mOofMessage;
  public final AccountsElement mAccounts;
  public final EmailAddressesElement mEmailAddresses;
  public final RightsManagementTemplatesElement mRMTemplates;
  

  public final Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }
  
  
  public final String tagName()
  {
    return ELEMENT_TAG;
  }
  

  public OofStateElement getOofState()
  {
    return mOofState;
  }


  public StartTimeElement getStartTime()
  {
    return mStartTime;
  }


  public EndTimeElement getEndTime()
  {
    return mEndTime;
  }


  public OofMessageElement[] getOofMessageList()
  {
    return mOofMessage;
  }

  
  public AccountsElement getAccounts()
  {
    return mAccounts;
  }
  
  
  public RightsManagementTemplatesElement getRightsManagementTemplates()
  {
    return mRMTemplates;
  }
}
