/*
 * Builds and sends an activation request that reports the device identifier, network country code,
 * model name and a GMT timestamp, signed by an HMAC checksum over those four values. The
 * constructor gathers the values and wraps them in a RequestActivate on the client set up by the
 * base class. makeupResponse executes that request, parses the reply into a ResponseActivate and
 * reports each stage to the notifier. The timestamp formatter is static and shared by every
 * instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.Utility;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestActivate;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseActivate;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;

public final class CommandActivate extends EASCommandBase<RequestActivate, ResponseActivate> {
    private static final Log log = AndLogFactory.getLog(CommandActivate.class);
    /**
     * Produces fourteen digits running from year down to seconds; the static block below fixes its
     * zone to GMT, so the timestamp does not follow the device's own zone setting.
     */
    private static final SimpleDateFormat sTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    static {
        sTimestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public CommandActivate(Context ctx, Properties prop)
            throws EASClientException, EASVersionException, PolicyException,
                MalformedURLException, ProtocolException, ClientProtocolException,
                HttpResponseException, SSLException, UnknownHostException, SocketException,
                SocketTimeoutException, InterruptedIOException, IOException {
        super(ctx, prop);
        List<NameValuePair>  parameters = new ArrayList<NameValuePair>();
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String mcc = "";
        // The network operator string begins with the three-digit mobile country code, so its
        // first three characters give the country; when the operator is null or empty, mcc stays
        // empty and is still sent.
        if (!TextUtils.isEmpty(tm.getNetworkOperator())) {
            mcc = tm.getNetworkOperator().substring(0, 3);
        }
        String model = Build.MODEL;
        String timestamp = sTimestampFormat.format(new Date(System.currentTimeMillis()));

        // Every value is URL-encoded as it is added, but the checksum below is computed over the
        // raw values, so it matches the parameters only after they are decoded.
        parameters.add(new BasicNameValuePair("imei", URLEncoder.encode(imei)));
        parameters.add(new BasicNameValuePair("mcc", URLEncoder.encode(mcc)));
        parameters.add(new BasicNameValuePair("model_name", URLEncoder.encode(model)));
        parameters.add(new BasicNameValuePair("timestamp", URLEncoder.encode(timestamp)));
        parameters.add(new BasicNameValuePair("checksum",
                URLEncoder.encode(Utility.createHMACChecksum(imei, mcc, model, timestamp))));
        // A fixed flag, added without encoding.
        parameters.add(new BasicNameValuePair("live", "N"));

        try {
            mRequest = new RequestActivate(mClient, parameters);
            log.debug(mRequest);
        } catch (UnsupportedEncodingException ex) {
            // The whole parameter list is logged before the encoding failure is rethrown as
            // EASClientException.
            log.error(parameters);
            throw new EASClientException (ex);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
            UnknownHostException,
            SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
        // The notifier hears of the request before it is sent and of the raw reply right after;
        // onResponsePrepared is reached only when ResponseActivate is built without error.
        notifier.onRequestPrepared(mRequest);

        HttpResponse httpResponse = mClient.execute(mRequest);

        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            mResponse = new ResponseActivate(httpResponse);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);

        } catch (HttpResponseException ex) {
            // When ResponseActivate rejects the HTTP reply, its status line is logged and the same
            // exception is rethrown for every status code.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === Activate response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            default:
                throw ex;
            }
        }
    }
}
