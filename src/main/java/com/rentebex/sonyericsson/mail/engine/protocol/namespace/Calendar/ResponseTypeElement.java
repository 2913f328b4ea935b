/*
 * Wraps an integer for the ResponseType tag of the Calendar namespace. It is created from an int,
 * from decimal text, or from the first text child of a parsed kxml2 Element. Text that is null or
 * not an integer yields null, so callers must check the result. When a request is built, the
 * element is emitted only for protocol versions at or above EAS_14_0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResponseTypeElement extends IntegerElement
                                       implements TargetNamespace
{
  public final static String ELEMENT_TAG = "ResponseType";

  /**
   * Unlike the text factories, this constructor is public and accepts any int with no range check.
   */
  public ResponseTypeElement(int mtgRespType) {
    super(mtgRespType);
  }

  public static ResponseTypeElement createInstance(String mtgRespType)
  {
    ResponseTypeElement retVal = null;
    // Example: "3" gives an element holding 3. "" or "x" prints a message to standard error and
    // returns null, and null returns null silently.
    try {
      if(mtgRespType != null)
        retVal = new ResponseTypeElement(Integer.parseInt(mtgRespType));
    }
    catch(NumberFormatException e) {
      System.err.println("Invalid value: " + mtgRespType);
    }
    return retVal;
  }

  public static ResponseTypeElement createInstance(final Element ele)
  {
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
    // Below EAS_14_0 the buffer is returned as is, so the tag is omitted from the request.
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
