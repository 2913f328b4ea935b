/*
 * Wraps a boolean flag for the ResponseRequested tag of the Calendar namespace. The flag can come
 * from a plain boolean, from numeric text, or from the first text child of a parsed kxml2 Element.
 * The text factories turn any integer other than zero into true. They return null when the text is
 * null or is not an integer, so callers must check for null. When a request is built, the element
 * is written only for protocol versions at or above EAS_14_0; for older versions the buffer comes
 * back untouched.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResponseRequestedElement extends BooleanElement
                                   implements TargetNamespace
{
  public final static String ELEMENT_TAG = "ResponseRequested";
  
  private ResponseRequestedElement(boolean mtgRespRequested)
  {
    super(mtgRespRequested);
  }

  
  public static ResponseRequestedElement createInstance(boolean mtgRespRequested)
  {
    return new ResponseRequestedElement(mtgRespRequested);
  }
  
  /**
   * Example: "0" gives false and "1" or "-5" gives true. "yes" prints a message to standard error
   * and returns null, while null input returns null with no message.
   */
  public static ResponseRequestedElement createInstance(final String mtgRespRequested)
  {
    ResponseRequestedElement retVal = null;
    boolean val = false;
    if(mtgRespRequested != null)
      try {
        val = Integer.parseInt(mtgRespRequested) != 0;
        retVal = new ResponseRequestedElement(val);
      }
      catch(NumberFormatException e) {
        System.err.println("Invalid value: " + mtgRespRequested);
      }
    return retVal;
  }

  public static ResponseRequestedElement createInstance(final Element ele)
  {
    // An element with no children passes "", which fails to parse and so gives null. A first child
    // that is not a String makes the cast throw ClassCastException.
    String vObj = (ele.getChildCount() > 0) ? (String)ele.getChild(0) : "";
    return createInstance(vObj);
  }
  
  @Override
  public StringBuffer makeupRequestXML(final StringBuffer xmlbuff,
                                       final Namespace def_ns,
                                       final Namespace[] added_ns,
                                       final EASVersion version,
                                       final BaseElement parent)
  {
    // Returning the same buffer unchanged leaves the tag out of the request entirely for versions
    // below EAS_14_0.
    return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? super.makeupRequestXML(xmlbuff, def_ns, added_ns, version, parent) : xmlbuff;
  }


  @Override
  public Namespace targetNamespace() {
    return TARGET_NAMESPACE;
  }


  @Override
  public String tagName() {
    return ELEMENT_TAG;
  }

}
