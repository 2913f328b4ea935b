/*
 * Models one OofMessage entry of a Settings Get block: which audience it applies to, whether it is
 * enabled, its reply text and its body type. createInstance reads the parsed node's children into
 * locals and passes them all to the public constructor, which stores each in a public final field
 * and adds it as a container child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Settings/Get/OofMessage
 */
public final class OofMessageElement extends ContainerElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "OofMessage";
  
  /**
   * createInstance passes null for every part the node lacks.
   */
  public OofMessageElement(final AppliesToInternalElement appliesToInternal, final AppliesToExternalKnownElement appliesToExternalKnown, final AppliesToExternalUnknownElement appliesToExternalUnknown, final EnabledElement enabled, final ReplyMessageElement replyMessage, final BodyTypeElement bodyType)
  {
    mAppliesToInternal = appliesToInternal;
    addChild(appliesToInternal);

    mAppliesToExternalKnown = appliesToExternalKnown;
    addChild(appliesToExternalKnown);
    
    mAppliesToExternalUnknown = appliesToExternalUnknown;
    addChild(appliesToExternalUnknown);

    mEnabled = enabled;
    addChild(enabled);

    mReplyMessage = replyMessage;
    addChild(replyMessage);

    mBodyType = bodyType;
    addChild(bodyType);
  }
  
  
  public final static OofMessageElement createInstance(final Element element)
  {
    AppliesToInternalElement appliesToInternal = null;
    AppliesToExternalKnownElement appliesToExternalKnown = null;
    AppliesToExternalUnknownElement appliesToExternalUnknown = null;
    EnabledElement enabled = null;
    ReplyMessageElement replyMessage = null;
    BodyTypeElement bodyType = null;
    
    // Every child is cast to Element, so the node must hold only element children; unknown tags
    // are skipped and a repeated tag keeps its last value.
    for (int j = element.getChildCount(), i = 0; i < j; i ++)
    {
      final Element child = (Element)element.getChild(i);
      final String child_tag = child.getName();

      if (child_tag.equals("AppliesToInternal"))
      {
        // The AppliesTo markers are created empty and their content is not read; only the tag's
        // presence matters here.
        appliesToInternal = new AppliesToInternalElement();
      }
      else if (child_tag.equals("AppliesToExternalKnown"))
      {
        appliesToExternalKnown = new AppliesToExternalKnownElement();
      }
      else if (child_tag.equals("AppliesToExternalUnknown"))
      {
        appliesToExternalUnknown = new AppliesToExternalUnknownElement();
      }
      else if (child_tag.equals(EnabledElement.ELEMENT_TAG))
      {
        // This yields null for values other than 0 and 1, and throws on non-numeric or missing
        // text.
        enabled = EnabledElement.createInstance(child);
      }
      else if (child_tag.equals("ReplyMessage"))
      {
        replyMessage = ReplyMessageElement.createInstance(child);
      }
      else if (child_tag.equals("BodyType"))
      {
        bodyType = BodyTypeElement.createInstance(child);
      }
    }
    
    // Fields for tags that were not present stay null.
    return new OofMessageElement(appliesToInternal, appliesToExternalKnown, appliesToExternalUnknown, enabled, replyMessage, bodyType);
  }
  
  
  public final AppliesToInternalElement mAppliesToInternal;
  public final AppliesToExternalKnownElement mAppliesToExternalKnown;
  public final AppliesToExternalUnknownElement mAppliesToExternalUnknown;
  public final EnabledElement mEnabled;
  public final ReplyMessageElement mReplyMessage;
  public final BodyTypeElement mBodyType;

  
  public final Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }
  
  
  public final String tagName()
  {
    return ELEMENT_TAG;
  }
}
