/*
 * Runs the older send-mail command on a prepared mail file: the constructor wraps the file and the
 * save-to-sent flag into a RequestSendMail, and makeupResponse executes it, parses a
 * ResponseSendMail and reports each stage to the notifier. Only URI errors are caught while
 * building the request, and no WbxmlException is handled here. No provision flag on the parsed
 * reply is checked. HTTP status 403 or 449 is the only path that turns a failure into a
 * PolicyException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSendMail;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSendMail;

import java.io.File;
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

public final class CommandSendMail extends
        EASCommandBase<RequestSendMail, ResponseSendMail> {
    private static final Log log = AndLogFactory.getLog(CommandSendMail.class);

    public CommandSendMail(Context context,
            Properties aClientProperties, File mailDataFile,
            boolean saveToSent) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // This must come before the request, which is built from mClient.
        super(context, aClientProperties);
        try {
            // The file and saveToSent go straight to the request, and this constructor makes no
            // check of its own on them.
            mRequest = new RequestSendMail(mClient, mailDataFile,
                    saveToSent);

            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {

        // Callback order is prepared before the network call, executed right after it, and
        // response prepared only after parsing succeeds.
        notifier.onRequestPrepared(mRequest);
        // This call is outside the try, so its errors propagate as thrown rather than through the
        // status mapping below.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseSendMail(httpResponse);

            log.debug(mResponse);

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (HttpResponseException e) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log
                    .error(" === SendMail (2007 and earlier) response === \n"
                            + statusLine);
            // Status 449 or 403 maps to a PolicyException carrying the server's reason phrase.
            // Anything else, such as 500, rethrows the caught exception unchanged.
            switch (statusLine.getStatusCode()) {
            case 449:
            case 403:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
