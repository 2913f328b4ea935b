/*
 * Represents a provisioning Data element whose content is either plain text or a nested
 * EASProvisionDoc; each constructor sets one of the two fields and nulls the other, and value()
 * and toString() check mEASProvisionDoc to choose between the container behaviour and the plain
 * text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public class DataElement extends ContainerElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "Data";

   private DataElement(EASProvisionDocElement easProvisionDoc) {
      this.mValue = null;
      this.mEASProvisionDoc = easProvisionDoc;
      addChild(easProvisionDoc);
   }

   private DataElement(String value) {
      this.mValue = value;
      this.mEASProvisionDoc = null;
   }

   public static DataElement createInstance(Element e) {
      if (e.getChildCount() > 0) {
         // Data holds either plain text or a nested EASProvisionDoc element
         if (e.getType(0) != Element.ELEMENT) return new DataElement((String)e.getChild(0));
         Element child = (Element)e.getChild(0);
         if (child.getName().equals("EASProvisionDoc")) return new DataElement(EASProvisionDocElement.createInstance(child));
      }
      // Reached with no children or when the first child is an element other than EASProvisionDoc,
      // giving an empty text value.
      return new DataElement("");
   }

   protected String value() {
      return (mEASProvisionDoc != null) ? super.value() : mValue;
   }

   public String toString() {
      if (mEASProvisionDoc != null) return super.toString();
      StringBuffer sb = new StringBuffer();
      // Indents three spaces per mDepth level, so at depth 2 the output is six spaces followed by
      // "Data: " and the text.
      for (int i = 0; i < mDepth; ++i) sb.append("   ");
      sb.append(tagName() + ": " + mValue);
      return sb.toString();
   }
  
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }

   public final String mValue;
   public final EASProvisionDocElement mEASProvisionDoc;
}
