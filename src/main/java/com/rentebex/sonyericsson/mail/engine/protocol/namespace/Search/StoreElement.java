/*
 * Models the Search Store element in two directions. The request form holds a name, query and
 * options, and the response form, built from a parsed kDOM element, holds a status, a list of
 * results, a total and a range. Both public paths end in the seven-argument private constructor,
 * which keeps each part in a final field and registers it with addChild; parts that do not belong
 * to a direction are passed as null. The request factory also writes the name into a static field
 * of PropertiesElement, so that value outlives the call.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class StoreElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Store";

    public final NameElement mName;
    public final QueryElement mQuery;
    public final OptionsElement mOptions;
    public final StatusElement mStatus;
    public final ResultElement[] mResult;
    public final TotalElement mTotal;
    public final RangeElement mRange;

    /**
     * Children are registered in a fixed order: Name, Query, Options, Status, Result, Total,
     * Range. For example, the request form passes four trailing nulls and the response form passes
     * three leading nulls, and every argument, null or not, goes through addChild.
     */
    private StoreElement(
            NameElement name,
            QueryElement query,
            OptionsElement options,
            StatusElement status,
            ResultElement[] result,
            TotalElement total,
            RangeElement range) {
        super();
        mName = name;
        addChild(name);
        mQuery = query;
        addChild(query);
        mOptions = options;
        addChild(options);
        mStatus = status;
        addChild(status);
        mResult = result;
        addChild(result);
        mTotal = total;
        addChild(total);
        mRange = range;
        addChild(range);
    }

    /**
     * Request-side shape: status, results, total and range are all null.
     */
    private StoreElement(
            NameElement name,
            QueryElement query,
            OptionsElement options) {
        this(name, query, options, null, null, null, null);
    }

    /**
     * Response-side shape: name, query and options are all null.
     */
    public StoreElement(
            StatusElement status,
            ResultElement[] result,
            TotalElement total,
            RangeElement range) {
        this(null, null, null, status, result, total, range);
    }

    public static StoreElement createInstance(
            NameElement name,
            QueryElement query,
            OptionsElement options) {
        // The name is stored in PropertiesElement's static sName before construction, so it holds
        // the name from the most recent request; a later call overwrites it.
        PropertiesElement.sName = name;
        return new StoreElement(name, query, options);
    }

    /**
     * Makes one pass over the direct children and ignores any tag other than Status, Result, Total
     * or Range. A repeated Status, Total or Range keeps the last one. Each Result is appended in
     * document order, so three Result children give a three-element array and none gives an empty
     * array rather than null. Every child is cast to Element, so a text child would throw
     * ClassCastException.
     */
    public static StoreElement createInstance(Element element) {
        StatusElement status = null;
        Vector<ResultElement> results = new Vector<ResultElement>();
        TotalElement total = null;
        RangeElement range = null;
        for(int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element)element.getChild(i);
            final String child_tag = child.getName();
            if(child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if(child_tag.equals("Result")) {
                results.add(ResultElement.createInstance(child));
            } else if(child_tag.equals("Total")) {
                total = TotalElement.createInstance(child);
            } else if(child_tag.equals("Range")) {
                range = RangeElement.createInstance(child);
            }
        }
        return new StoreElement(
                status,
                results.toArray(new ResultElement[0]),
                total,
                range);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
