/*
 * Wraps the text of an ApplicationName element as a string element in the shared target namespace,
 * with no parsing or validation.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ApplicationNameElement extends StringElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "ApplicationName";

   ApplicationNameElement(String value) {
      super(value);
   }

   public static ApplicationNameElement createInstance(Element e) {
      // A childless element becomes an empty-string value rather than null, so this factory always
      // returns a new element.
      String value = (e.getChildCount() > 0) ? (String)e.getChild(0) : "";
      return new ApplicationNameElement(value);
   }
  
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }
}
