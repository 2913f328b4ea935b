/*
 * Sends an activation command to a fixed host and reads a license key from the plain-text reply.
 * makeupEASCommand builds the command from its own connection properties, handleResponse scans the
 * reply body for a license-key line and stores the value, and getLicenseKey returns it afterwards.
 * handleResponse returns 1 when a key is found and 2 otherwise.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestActivate;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseActivate;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandActivate;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class ActivateDeviceJob extends CancelableJob {
    
    private static final String TAG = ActivateDeviceJob.class.getSimpleName();
    
    /**
     * Stays null until handleResponse finds a license-key line.
     */
    String mLicenseKey = null;
    
    ActivateDeviceJob(Context context) {
        super(context);
    }

    public String getLicenseKey() {
        return mLicenseKey;
    }

    @Override
    protected EASCommandBase makeupEASCommand(boolean useProxy) throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        
        Properties properties = new Properties();
        // Uses fixed connection settings: SSL on and protocol 12.1, with no account host, user or
        // password. UseProxy is set only when a proxy is requested and is left absent otherwise.
        properties.setProperty("Host", "activation.example");
        properties.setProperty("UseSSL", "T");
        properties.setProperty("MS-ASProtocolVersion", "12.1");
        if (useProxy == true) properties.setProperty("UseProxy", "T");
        
        CommandActivate command = new CommandActivate(mContext, properties);
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, EASClientException {
        
        // The casts throw ClassCastException for other request or response types, and the junit
        // asserts throw AssertionFailedError if either is null.
        RequestActivate request_ = (RequestActivate) request;
        ResponseActivate activate_ = (ResponseActivate) response;
        
        Assert.assertNotNull(request_);
        Assert.assertNotNull(activate_);
        
        String [] lines = activate_.getResponseBody().split("\n");
        if (lines == null || lines.length <= 0) {
            return 2; 
        }
        
        // Look for a "license-key=<value>" line in the response body
        for (String line : lines) {
            // The limit of 2 keeps any further equals signs in the value. For example,
            // license-key=a=b stores a=b. The first line whose name is exactly license-key wins.
            String[] parts = line.split("=", 2);
            if (parts != null && parts.length > 1) {
                if (parts[0].equals("license-key")) {
                    mLicenseKey = parts[1];
                    return 1;
                }
            }
        }
        // No line matched, so mLicenseKey keeps its previous value.
        return 2;
    }
}
