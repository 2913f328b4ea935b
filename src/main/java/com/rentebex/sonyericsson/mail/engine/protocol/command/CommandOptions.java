package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Creates an EASClient and exposes the protocol information it holds.
 */
public final class CommandOptions {
    private final EASClient mClient;

    public CommandOptions(Context context, Properties props) throws EASClientException, MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            EASVersionException {
        // The getters below read fields straight off this client, so they reflect whatever it
        // holds once construction finishes. Failures in the client constructor propagate
        // unchanged.
        mClient = new EASClient(context, props);
    }

    /**
     * gets the ProtocolVersion from EASClient object
     * 
     * @return ProtocolVersion from EASClient object
     */
    public EASVersion getProtocolVersion() {
        // This returns the client's field as is, with no copy or null check in this class.
        return mClient.mProtocolVersion;
    }

    /**
     * gets the ServerASVersion from EASClient object
     * 
     * @return ServerASVersion from EASClient object
     */
    public String getServerASVerion() {
        return mClient.mSASVersion;
    }

    /**
     * gets the ProvisionUse value from EASClient object
     * 
     * @return ProvisionUse from EASClient object
     */
    public String getProvisionUse() {
        // ProvisionUse and SettingsUse come back as the client's raw strings. No parsing or
        // validation happens here.
        return mClient.mProvisionUse;
    }

    /**
     * gets the SettingsUse value from EASClient object
     * 
     * @return SettingsUse from EASClient object
     */
    public String getSettingsUse() {
        return mClient.mSettingsUse;
    }
}
