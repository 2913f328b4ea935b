/*
 * Maps the AlphanumericDevicePasswordRequired element to a boolean element in the shared target
 * namespace, parsing its text as an integer.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AlphanumericDevicePasswordRequiredElement extends BooleanElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "AlphanumericDevicePasswordRequired";

   private AlphanumericDevicePasswordRequiredElement(boolean value) {
      super(value);
   }

   /**
    * Parsing is by Integer.parseInt, so "1" becomes true and "0" false, while text such as "true"
    * throws, is reported on standard error, and falls through to null.
    */
   static AlphanumericDevicePasswordRequiredElement createInstance(String value) {
      try {
         if (value != null) return new AlphanumericDevicePasswordRequiredElement(Integer.parseInt(value) != 0);
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid AlphanumericDevicePasswordRequired: " + value);
      }
      return null;
   }

   public static AlphanumericDevicePasswordRequiredElement createInstance(Element e) {
      // An element with no children passes the empty string, which fails to parse and so yields
      // null.
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
