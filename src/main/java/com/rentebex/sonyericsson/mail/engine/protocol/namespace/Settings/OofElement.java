/*
 * Models the Oof block of Settings in requests and responses. A request wraps either a GetElement
 * or a SetElement; a parsed response is built by createInstance from its Get and Status children.
 * The nested StatusElement maps numeric status codes to shared instances with descriptions. All
 * three parts sit in public final fields and are added as container children: Status first, then
 * Get, then Set.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Settings/Oof
 */
public final class OofElement extends ContainerElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "Oof";
  
  /**
   * Request form holding a Get; Set and Status are null.
   */
  public OofElement(final GetElement get)
  {
    this(get, null, null);
  }
  
  
  /**
   * Request form holding a Set; Get and Status are null.
   */
  public OofElement(final SetElement set)
  {
    this(null, set, null);
  }
  

  /**
   * Response form used by createInstance; Set is always null for parsed elements.
   */
  private OofElement(final GetElement get, final StatusElement status)
  {
    this(get, null, status);
  }
  

  /**
   * Result code of an Oof operation, held as an enumeration value with a description.
   */
  public final static class StatusElement extends EnumerationElement implements TargetNamespace
  {
    public final static String ELEMENT_TAG = "Status";
  
    private StatusElement(final int status, final String desc)
    {
      super(status, desc);
    }
    
    
    private StatusElement(final String status, final String desc)
    {
      this(Integer.parseInt(status), desc);
    }

    
    public final static StatusElement SUCCESS = new StatusElement(1, "Success.");
    public final static StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol Error.");
    public final static StatusElement ACCESS_DENIED = new StatusElement(3, "Access denied. The user's access to Exchange ActiveSync is disabled.");
    public final static StatusElement SERVICE_UNAVAILABLE = new StatusElement(4, "Service/storage unavailable.");
    public final static StatusElement INVALID_ARGUMENTS = new StatusElement(5, "Invalid arguments. An unsupported property is specified.");
    public final static StatusElement CONFLICTING_ARGUMENTS = new StatusElement(6, "Conflicting arguments. There are multiple property nodes (Oof, DeviceInformation, DevicePassword, UserInformation) with the same name.");

    
    private final static StatusElement getInstance(final int enumeration)
    {
      StatusElement ret;
      
      // Codes 1 to 6 return shared constants, so they can be compared by identity; any other code
      // is logged and wrapped in a fresh instance with a generic description, so an unknown code
      // never gives null.
      switch (enumeration)
      {
        case 1:
          ret = SUCCESS;
          break;
        case 2:
          ret = PROTOCOL_ERROR;
          break;
        case 3:
          ret = ACCESS_DENIED;
          break;
        case 4:
          ret = SERVICE_UNAVAILABLE;
          break;
        case 5:
          ret = INVALID_ARGUMENTS;
          break;
        case 6:
          ret = CONFLICTING_ARGUMENTS;
          break;
        default:
          System.err.println("Unknown Status: " + enumeration);
          ret = new StatusElement(enumeration, "Global error status.");
          break;
      }

      return ret;
    }
      
    private final static StatusElement getInstance(final String status)
    {
      // Non-numeric text throws NumberFormatException, which is not caught here.
      return getInstance(Integer.parseInt(status));
    }
    
    public final static StatusElement createInstance(final Element element)
    {
      // A node with no children passes the empty string and so throws rather than returning a
      // status.
      return getInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
    }
    
    
    public final Namespace targetNamespace()
    {
      return TARGET_NAMESPACE;
    }

    
    public final String tagName()
    {
      return ELEMENT_TAG;
    }
  }
  
  
  private OofElement(final GetElement get, final SetElement set, final StatusElement status)
  {
    mStatus = status;
    addChild(status);

    mGet = get;
    addChild(get);

    mSet = set;
    addChild(set);
  }
  

  public StatusElement getOofStatus()
  {
    return mStatus;
  }

  
  public GetElement getOofGetInfo()
  {
    return mGet;
  }


  /**
   * Only Get and Status children are read; a Set child or any other tag is ignored, and a repeated
   * tag keeps its last occurrence.
   */
  public final static OofElement createInstance(final Element element)
  {
    GetElement get = null;
    StatusElement status = null;
    
    for (int j = element.getChildCount(), i = 0; i < j; i ++)
    {
      // Every child is cast to Element, so the node must hold only element children.
      final Element child = (Element)element.getChild(i);
      final String child_tag = child.getName();

      if (child_tag.equals(GetElement.ELEMENT_TAG))
      {
        get = GetElement.createInstance(child);
      }
      else if (child_tag.equals(StatusElement.ELEMENT_TAG))
      {
        status = StatusElement.createInstance(child);
      }
    }

    // A missing Get or Status leaves that field null.
    return new OofElement(get, status);
  }
  
  
  public final StatusElement mStatus;
  public final GetElement mGet;
  public final SetElement mSet;

  
  public final Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }
  
  
  public final String tagName()
  {
    return ELEMENT_TAG;
  }
}
