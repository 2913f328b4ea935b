/*
 * Builds a boolean AllowWiFi element under the shared provisioning namespace from parsed XML: the
 * Element factory pulls out the first child's text and the string factory parses it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllowWiFiElement extends BooleanElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "AllowWiFi";

   private AllowWiFiElement(boolean value) {
      super(value);
   }

   /**
    * Any nonzero integer is true ("2" gives true, "0" false); null returns null quietly, and
    * non-numeric text is logged and gives null.
    */
   static AllowWiFiElement createInstance(String value) {
      try {
         if (value != null) return new AllowWiFiElement(Integer.parseInt(value) != 0);
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid AllowWiFi: " + value);
      }
      return null;
   }

   public static AllowWiFiElement createInstance(Element e) {
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
