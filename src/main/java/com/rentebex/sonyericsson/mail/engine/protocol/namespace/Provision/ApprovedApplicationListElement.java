package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ApprovedApplicationListElement extends ContainerElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "ApprovedApplicationList";

   /**
    * mHash and the child list refer to the same object.
    */
   private ApprovedApplicationListElement(HashElement hash) {
      this.mHash = hash;
      addChild(hash);
   }

   /**
    * Only children named Hash are kept. If several appear, the last one wins; with none, the
    * element is built with a null hash.
    */
   public static ApprovedApplicationListElement createInstance(Element e) {
      HashElement hash = null;

      for (int i = 0, j = e.getChildCount(); i < j; ++i) {
         Element child = (Element)e.getChild(i);
         if (child.getName().equals("Hash")) hash = HashElement.createInstance(child);
      }
      return new ApprovedApplicationListElement(hash);
   }
  
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }

   public final HashElement mHash;
}
