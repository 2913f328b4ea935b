/*
 * Reads an AttachmentsEnabled element into a boolean element of the shared provisioning namespace;
 * the public factory takes parsed XML and delegates to a package-private string factory that does
 * the conversion.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttachmentsEnabledElement extends BooleanElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "AttachmentsEnabled";

   private AttachmentsEnabledElement(boolean value) {
      super(value);
   }

   /**
    * Zero means false and every other integer true; a null argument, or unparseable text after it
    * is logged, gives null.
    */
   static AttachmentsEnabledElement createInstance(String value) {
      try {
         if (value != null) return new AttachmentsEnabledElement(Integer.parseInt(value) != 0);
      }
      catch (NumberFormatException e) {
         System.err.println("Invalid AttachmentsEnabled: " + value);
      }
      return null;
   }

   public static AttachmentsEnabledElement createInstance(Element e) {
      return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
   }

   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
