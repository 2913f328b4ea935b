/*
 * Wraps the device model string of Settings DeviceInformation as a StringElement, from a caller's
 * value or a parsed node.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Settings/Set/DeviceInformation/Model
 */
public final class ModelElement extends StringElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "Model";

  
  public ModelElement(final String model)
  {
    super(model);
  }

  public final static ModelElement createInstance(final Element element)
  {
    // A node with no children gives a model of the empty string instead of null.
    return new ModelElement(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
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
