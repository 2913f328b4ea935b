/*
 * Runs the newer send-mail command, built from a SendMailElement plus separate MIME and attachment
 * files. The constructor encodes these into a RequestSendMail2010 and wraps URI and WBXML failures
 * in EASClientException. makeupResponse executes the request, parses a ResponseSendMail2010 and
 * reports each stage to the notifier. A reply whose parsed content flags provisioning, or an HTTP
 * status of 403 or 449, surfaces as PolicyException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSendMail2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSendMail2010;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SendMailElement;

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

public final class CommandSendMail2010 extends
        EASCommandBase<RequestSendMail2010, ResponseSendMail2010> {
    private static final Log log = AndLogFactory
            .getLog(CommandSendMail2010.class);

    public CommandSendMail2010(Context context,
            Properties aClientProperties, SendMailElement mailData,
            File mime, File attachments) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // The base constructor runs first because the request is built from mClient.
        super(context, aClientProperties);
        try {
            mRequest = new RequestSendMail2010(mClient, mailData, mime,
                    attachments);

            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.debug(" === SendMail (2010 and later)request === \n"
                    + mailData);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {

        // The notifier sees prepared, then executed after the round trip, then response prepared
        // only once parsing and the provision check pass.
        notifier.onRequestPrepared(mRequest);
        // This call is outside the try, so an HttpResponseException from execute itself is not
        // remapped below.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseSendMail2010(httpResponse);

            log.debug(mResponse);
            // This check comes before onResponsePrepared, so the notifier never receives a reply
            // asking for provisioning. The PolicyException thrown here is not caught by either
            // clause below.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (HttpResponseException e) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === SendMail (2010 and later) response === \n"
                    + statusLine);
            // For example, 449 or 403 yields a PolicyException with the reason phrase, while 500
            // rethrows the original exception.
            switch (statusLine.getStatusCode()) {
            case 449:
            case 403:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        } catch (WbxmlException e) {
            throw new EASClientException(e, e.getErrorType());
        }
    }
}
