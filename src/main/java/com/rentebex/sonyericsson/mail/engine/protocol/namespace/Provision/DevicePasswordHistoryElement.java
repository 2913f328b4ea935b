/*
 * Reads a DevicePasswordHistory element as an integer element in the shared target namespace,
 * parsing the first child's text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DevicePasswordHistoryElement extends IntegerElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "DevicePasswordHistory";

   private DevicePasswordHistoryElement(int value) {
      super(value);
   }

   static DevicePasswordHistoryElement createInstance(String value) {
      try {
         // Any int, negatives included, is accepted unchanged; null input returns null without
         // logging, and bad text is logged before returning null.
         if (value != null) return new DevicePasswordHistoryElement(Integer.parseInt(value));
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid DevicePasswordHistory: " + value);
      }
      return null;
   }

   public static DevicePasswordHistoryElement createInstance(Element e) {
      // An element with no children passes the empty string, which fails to parse, so the result
      // is null after a logged message.
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
