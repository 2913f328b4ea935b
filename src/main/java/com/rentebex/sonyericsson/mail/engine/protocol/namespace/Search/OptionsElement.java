/*
 * Each of the three public constructors fixes which kinds of option apply to one store. Each
 * forwards to a private constructor that takes every kind of option, passing null for the kinds
 * that do not apply. That constructor adds children in one order: body preferences, range, user
 * name, password, deep traversal, rebuild results, picture.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Options of a Search. Each constructor sets the options of one kind of store; null options are
 * left out.
 */
public final class OptionsElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Options";

    /**
     * Private, so callers cannot mix options across stores, e.g. a picture with deep traversal.
     */
    private OptionsElement(BodyPreferenceElement[] bodyPreference, RangeElement range,
            UserNameElement userName, PasswordElement password, DeepTraversalElement deepTraversal,
            RebuildResultsElement rebuildResults, PictureElement picture) {
        addChild(bodyPreference);
        addChild(range);
        addChild(userName);
        addChild(password);
        addChild(deepTraversal);
        addChild(rebuildResults);
        addChild(picture);
    }

    /** Mailbox search. */
    public OptionsElement(BodyPreferenceElement[] bodyPreference, RangeElement range,
            DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults) {
        // The mailbox form never passes user name, password or picture; it is the only form that
        // passes body preferences, deep traversal and rebuild results.
        this(bodyPreference, range, null, null, deepTraversal, rebuildResults, null);
    }

    /** Document library search. */
    public OptionsElement(RangeElement range, UserNameElement userName, PasswordElement password) {
        // Takes credentials and a range only; every other slot is null.
        this(null, range, userName, password, null, null, null);
    }

    /** GAL search. */
    public OptionsElement(RangeElement range, UserNameElement userName, PasswordElement password,
            PictureElement picture) {
        // Differs from the document library form only in the picture argument.
        this(null, range, userName, password, null, null, picture);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
