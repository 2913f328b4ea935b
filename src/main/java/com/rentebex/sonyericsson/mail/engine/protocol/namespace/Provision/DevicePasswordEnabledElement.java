/*
 * Builds a boolean DevicePasswordEnabled element in the shared target namespace from the integer
 * text of the parsed XML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DevicePasswordEnabledElement extends BooleanElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "DevicePasswordEnabled";

   private DevicePasswordEnabledElement(boolean value) {
      super(value);
   }

   /**
    * Nonzero integers, including negatives such as "-1", map to true; callers must handle null,
    * returned for null or non-numeric input.
    */
   static DevicePasswordEnabledElement createInstance(String value) {
      try {
         if (value != null) return new DevicePasswordEnabledElement(Integer.parseInt(value) != 0);
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid DevicePasswordEnabled: " + value);
      }
      return null;
   }

   public static DevicePasswordEnabledElement createInstance(Element e) {
      // Missing text becomes the empty string, which Integer.parseInt rejects, so such an element
      // yields null.
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
