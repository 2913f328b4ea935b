/*
 * Parses a DevicePasswordExpiration element into an integer element of the shared target
 * namespace; the Element factory feeds the first child's text to the string factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DevicePasswordExpirationElement extends IntegerElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "DevicePasswordExpiration";

   private DevicePasswordExpirationElement(int value) {
      super(value);
   }

   static DevicePasswordExpirationElement createInstance(String value) {
      try {
         // The value is kept as parsed with no range check; text beyond the int range or
         // non-numeric text is logged and returns null.
         if (value != null) return new DevicePasswordExpirationElement(Integer.parseInt(value));
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid DevicePasswordExpiration: " + value);
      }
      return null;
   }

   public static DevicePasswordExpirationElement createInstance(Element e) {
      // A childless element defaults to "0", giving an element with value 0 rather than null.
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "0");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
