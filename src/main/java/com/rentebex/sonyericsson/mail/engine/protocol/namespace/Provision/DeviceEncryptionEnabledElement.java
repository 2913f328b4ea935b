/*
 * Converts a DeviceEncryptionEnabled element from parsed XML into a boolean element tied to the
 * shared target namespace, via an Element factory that extracts text and a string factory that
 * parses it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeviceEncryptionEnabledElement extends BooleanElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "DeviceEncryptionEnabled";

   private DeviceEncryptionEnabledElement(boolean value) {
      super(value);
   }

   /**
    * For example "1" yields true and "0" false; text like "yes" is printed to standard error and,
    * like a null argument, produces null.
    */
   static DeviceEncryptionEnabledElement createInstance(String value) {
      try {
         if (value != null) return new DeviceEncryptionEnabledElement(Integer.parseInt(value) != 0);
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid DeviceEncryptionEnabled: " + value);
      }
      return null;
   }

   public static DeviceEncryptionEnabledElement createInstance(Element e) {
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
