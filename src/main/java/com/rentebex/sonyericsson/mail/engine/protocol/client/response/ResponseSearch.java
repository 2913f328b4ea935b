package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.TotalElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Wraps a Search response. The getters walk Search, Response and Store in turn and return null as
 * soon as any level is missing. A null result therefore does not tell which level was absent.
 */
public class ResponseSearch extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEARCH;
    private static final Log log = AndLogFactory.getLog(ResponseSearch.class);

    /**
     * Public and assigned only in the constructor. It stays null when the root cannot be parsed,
     * so direct readers must check it as the getters do.
     */
    public SearchElement mSearch;

    public ResponseSearch(HttpResponse httpResponse) throws HttpResponseException,
            WbxmlException {

        super(httpResponse);

        try {
            // A body that fails to parse leaves mSearch null instead of failing construction.
            mSearch = SearchElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // left unparsed
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {

        return COMMAND;
    }

    @Override
    public SearchElement getTopElement() {

        return mSearch;
    }

    /**
     * Gets the parsed "Status" element.
     *
     * @return "Status" element.
     * <code>null</code> if not parsed.
     */
    public StatusElement getStatus() {

        return mSearch != null ? mSearch.mStatus : null;
    }

    /**
     * Gets the parsed "Response" element.
     *
     * @return "Response" element.
     * <code>null</code> if not parsed.
     */
    public ResponseElement getResponse() {

        return mSearch != null ? mSearch.mResponse : null;

    }

    /**
     * Gets the parsed "Store" element.
     *
     * @return "Store" element.
     * <code>null</code> if not parsed.
     */
    public StoreElement getStore() {

        // The Store sits under Response; Result, Range and Total all reach it through this method.
        ResponseElement response = getResponse();
        return response != null ? response.mStore : null;
    }

    /**
     * Gets the parsed "Result" element.
     *
     * @return "Result" array.
     * <code>null</code> if not parsed.
     */
    public ResultElement[] getResult() {

        StoreElement store = getStore();
        return store != null ? store.mResult : null;
    }

    /**
     * Gets the parsed "Range" element.
     *
     * @return "Range" element.
     * <code>null</code> if not parsed.
     */
    public RangeElement getRange() {

        StoreElement store = getStore();
        return store != null ? store.mRange : null;
    }

    /**
     * Gets the parsed "Total" element.
     *
     * @return "Total" element.
     * <code>null</code> if not parsed.
     */
    public TotalElement getTotal() {

        StoreElement store = getStore();
        return store != null ? store.mTotal : null;
    }
}
