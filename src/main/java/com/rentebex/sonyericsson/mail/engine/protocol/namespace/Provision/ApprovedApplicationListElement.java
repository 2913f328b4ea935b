package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ApprovedApplicationListElement extends ContainerElement implements TargetNamespace {
   public static final String ELEMENT_TAG = "ApprovedApplicationList";

   /**
    * mHash and the child list hold the same elements.
    */
   private ApprovedApplicationListElement(HashElement[] hash) {
      this.mHash = hash;
      addChild(hash);
   }

   /**
    * Only children named Hash are kept, in order; with none, the element is built with an empty
    * array.
    */
   public static ApprovedApplicationListElement createInstance(Element e) {
      Vector<HashElement> hash = new Vector<HashElement>();

      for (int i = 0, j = e.getChildCount(); i < j; ++i) {
         Element child = (Element)e.getChild(i);
         if (child.getName().equals("Hash")) hash.add(HashElement.createInstance(child));
      }
      return new ApprovedApplicationListElement(hash.toArray(new HashElement[0]));
   }
  
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
   public String tagName() { return ELEMENT_TAG; }

   public final HashElement[] mHash;
}
