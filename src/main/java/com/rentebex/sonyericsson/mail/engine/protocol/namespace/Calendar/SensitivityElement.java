/*
 * Maps the numeric Sensitivity value of the Calendar namespace to one of four shared constant
 * instances, each holding an ordinal and its display text. Both factories return those shared
 * objects rather than new ones, so callers may compare results by identity. Unknown or unparsable
 * input gives null. No version check is made in this class before serialization.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class SensitivityElement extends EnumerationElement
                                      implements TargetNamespace
{

  public final static String ELEMENT_TAG = "Sensitivity";

  /**
   * These four are the only instances the private constructor makes, with ordinals running from 0
   * to 3.
   */
  public final static SensitivityElement NORMAL = new SensitivityElement(0, "Normal");
  public final static SensitivityElement PERSONAL = new SensitivityElement(1, "Personal");
  public final static SensitivityElement PRIVATE = new SensitivityElement(2, "Private");
  public final static SensitivityElement CONFIDENTIAL = new SensitivityElement(3, "Confidential");
  
  private SensitivityElement(int ordinal, String enumStr) {
    super(ordinal, enumStr);
  }
  
  public static SensitivityElement createInstance(String elemVal)
  {
    SensitivityElement retVal = null;
    if(elemVal != null)
      try {
        // Example: "2" returns PRIVATE. "7" hits the default case, prints to standard error and
        // leaves retVal null. "abc" is caught below with the same result.
        switch(Integer.parseInt(elemVal)) {
        case 0  : retVal = NORMAL; break;
        case 1  : retVal = PERSONAL; break;
        case 2  : retVal = PRIVATE; break;
        case 3  : retVal = CONFIDENTIAL; break;
        default : System.err.println("Invalid Sensitivity: " + elemVal); break;
        }
      }
      catch(NumberFormatException e) {
        System.err.println("Invalid Sensitivity: " + elemVal);
      }
    return retVal;
  }


  public static SensitivityElement createInstance(final Element ele)
  {
    // An element without children passes "", which fails to parse and yields null.
    String vObj = (ele.getChildCount() > 0) ? (String)ele.getChild(0) : "";
    return createInstance(vObj);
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
