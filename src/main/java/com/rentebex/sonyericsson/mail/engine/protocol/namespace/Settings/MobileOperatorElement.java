/*
 * Wraps the mobile operator string of Settings DeviceInformation; instances come only from the
 * factories, and the element is written to a request only for newer protocol versions.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Settings/Set/DeviceInformation/MobileOperator
 */
public final class MobileOperatorElement extends StringElement implements TargetNamespace
{
  public final static String ELEMENT_TAG = "MobileOperator";

  
  private MobileOperatorElement(final String mobileOperator)
  {
    super(mobileOperator);
  }

  
  /**
   * Null input gives null; any other string, the empty one included, becomes an element.
   */
  public final static MobileOperatorElement createInstance(final String string)
  {
    MobileOperatorElement ret = null;

    if (string != null)
    {
      ret = new MobileOperatorElement(string);
    }

    return ret;
  }


  public final static MobileOperatorElement createInstance(final Element element)
  {
    // An empty node passes the empty string, so it still produces an element rather than null.
    return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
  }
  
  
  public final StringBuffer makeupRequestXML(StringBuffer xml, final Namespace defaultNamespace, final Namespace[] declaredNamespace, final EASVersion easVersion, final BaseElement parent)
  {
    // Only EAS 14.0 and later include the element; older versions get the buffer back untouched,
    // so the tag is left out.
    if (easVersion.compareTo(EASVersion.EAS_14_0) >= 0)
    {
      xml = super.makeupRequestXML(xml, defaultNamespace, declaredNamespace, easVersion, parent);
    }
    
    return xml;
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
