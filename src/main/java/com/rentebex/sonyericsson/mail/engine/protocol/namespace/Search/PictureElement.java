/*
 * Builds a Picture request with two integer children from plain ints, MaxSize then MaxPictures.
 * Instead of one class per child, the private nested Limit class takes its tag name at
 * construction and reports it, using the outer class's namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Asks a GAL search for contact pictures: their largest size in bytes and how many at most.
 */
public final class PictureElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Picture";

    private PictureElement(int maxSize, int maxPictures) {
        addChild(new Limit("MaxSize", maxSize));
        addChild(new Limit("MaxPictures", maxPictures));
    }

    /**
     * No range check: any int, including 0 or a negative value, is passed through as given.
     */
    public static PictureElement createInstance(int maxSize, int maxPictures) {
        return new PictureElement(maxSize, maxPictures);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /** MaxSize or MaxPictures. */
    private static final class Limit extends IntegerElement {
        /**
         * Set once in the constructor and returned by tagName, so the string passed in becomes the
         * child's tag.
         */
        private final String mTag;

        Limit(String tag, int value) {
            super(value);
            mTag = tag;
        }

        @Override
        public Namespace targetNamespace() {
            return TARGET_NAMESPACE;
        }

        @Override
        public String tagName() {
            return mTag;
        }
    }
}
