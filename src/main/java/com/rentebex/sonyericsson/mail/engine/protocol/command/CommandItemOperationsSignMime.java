/*
 * Runs an item-operations exchange whose reply is handled as a signed MIME item. It reuses
 * RequestItemOperations for the outgoing side, and passes the Android Context and a file path to
 * ResponseSignedMimeItemOperations when parsing the reply. The constructor stores the path and
 * context in fields because makeupResponse needs both later. The provision test reads the sync
 * status through EasConstants, unlike the other commands. HTTP 403 and 449 become PolicyException,
 * and WbxmlException and SetURIException become EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSignedMimeItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * This class is not declared final, unlike the other commands in this package, so it can be
 * subclassed.
 */
public class CommandItemOperationsSignMime extends
        EASCommandBase<RequestItemOperations, ResponseSignedMimeItemOperations> {

    /**
     * This path is set once in the constructor and handed to the response constructor in
     * makeupResponse. This class never reads or changes it otherwise.
     */
    private String mSignDataFilePath;
    /**
     * The context is kept alongside the base state because the signed response constructor takes a
     * Context as well as the HttpResponse.
     */
    private Context mContext;

    public CommandItemOperationsSignMime(Context context, Properties props,
                                         ItemOperationsElement itemOperations, String longId,
                                         String filePath)
            throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        // The path is assigned before the try, so it is stored even when request building fails.
        // In that case the constructor throws and the object is never returned.
        mSignDataFilePath = filePath;
        try {
            mRequest = new RequestItemOperations(mClient, itemOperations, longId);
            // mContext is set only after the request was built, so a failed build leaves it unset.
            // The constructor throws in that case anyway.
            mContext = context;
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === ItemOperations request === \n" + itemOperations);
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier) throws
            HttpResponseException, SocketException, SocketTimeoutException,
            UnknownHostException, SSLException, PolicyException,
            EASClientException, InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            // Unlike the other response types here, this one is given the context and file path.
            // Both fields must be set, which the constructor guarantees for any instance that
            // reaches this call.
            mResponse = new ResponseSignedMimeItemOperations(httpResponse,
                    mContext, mSignDataFilePath);
            log.debug(mResponse);
            // The provision decision comes from the numeric sync status checked by EasConstants,
            // not from an isProvisionException call. A status it reports as a provision error
            // throws before listeners are told.
            if (EasConstants.EASGlobalErrorStatus.isProvisionError(mResponse.getSyncStatus())) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === ItemOperations response === \n" + statusLine);

            // 449 and 403 become PolicyException. Other codes rethrow the original
            // exception.
            switch (statusLine.getStatusCode()) {
                case 403:
                case 449:
                    throw new PolicyException(statusLine.getReasonPhrase());
                default:
                    throw e;
            }
        }
    }

    /**
     * The logger is obtained for CommandItemOperations.class, so this class logs under the same
     * category name as CommandItemOperations.
     */
    private static final Log log = AndLogFactory
            .getLog(CommandItemOperations.class);
}
