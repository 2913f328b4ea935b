/*
 * Builds the Query part of a Search request in one of two forms. One is a bare text query, written
 * as character data inside the Query tag. The other is a set of condition children, which the
 * container base class writes. Which constructor is used decides the form, because a null mText is
 * what sends both makeupRequestXML and value() to the base class.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * What a Search looks for: the text itself for the GAL, or the conditions of a mailbox or
 * document library search. Null conditions are left out.
 */
public final class QueryElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Query";

    /** The GAL's search text, which Query holds directly; null for conditions. */
    private final String mText;

    /**
     * Text form. A null text here behaves like the condition form with no children, since mText
     * stays null.
     */
    public QueryElement(String text) {
        mText = text;
    }

    /**
     * Condition form. Each argument is handed to addChild whether or not it is null, so callers
     * may pass any subset of conditions.
     */
    public QueryElement(AndElement and, OrElement or, ClassElement[] klass,
            CollectionIdElement[] collectionId, FreeTextElement freeText, EqualToElement equalTo,
            GreaterThanElement greaterThan, LessThanElement lessThan) {
        mText = null;
        addChild(and);
        addChild(or);
        addChild(klass);
        addChild(collectionId);
        addChild(freeText);
        addChild(equalTo);
        addChild(greaterThan);
        addChild(lessThan);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        // Condition form: the base class writes the tag and whatever children were added.
        if (mText == null) {
            return super.makeupRequestXML(buffer, defaultNamespace, declaredNamespaces, version, parent);
        }
        startTag(buffer, defaultNamespace, declaredNamespaces);
        // The text goes through appendEscaped rather than being appended raw.
        appendEscaped(buffer, mText);
        endTag(buffer, defaultNamespace);
        return buffer;
    }

    @Override
    protected String value() {
        // The text form describes itself as ": " plus the text, so "smith" gives ": smith". The
        // condition form uses the base description.
        return mText != null ? ": " + mText : super.value();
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
