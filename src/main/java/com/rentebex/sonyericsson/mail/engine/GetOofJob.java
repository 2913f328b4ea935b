/*
 * Fetches the account's out-of-office (Oof) settings from the server and keeps the result in
 * fields of this job. makeupEASCommand builds a Settings request whose Oof Get element carries the
 * chosen body type, and handleResponse then checks the matching Settings response level by level.
 * On a successful status it copies the Oof status, the state, the start and end times and the
 * per-audience reply flags and messages into package-visible fields. Any other status is only
 * logged, and the top-level Settings status is returned in every case.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.EndTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.GetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofMessageElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofStateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.StartTimeElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class GetOofJob extends CancelableJob {

    private static final String TAG = GetOofJob.class.getSimpleName();

    /**
     * Requested body type for the reply messages; it is only checked for null when the command is
     * built, so a null here surfaces as IllegalArgumentException from makeupEASCommand.
     */
    private final BodyTypeElement mBodyType;
    /**
     * Enum value of the Oof-level status, written only when the Settings status is SUCCESS; the
     * fields below follow the same rule.
     */
    int mOofStatus;
    int mOofState;
    String mOofStartTime;
    String mOofEndTime;
    boolean mAppliesToInternalEnabled;
    String mInternalReplyMessage;
    boolean mAppliesToExternalKnownEnabled;
    String mExternalKnownReplyMessage;
    boolean mAppliesToExternalUnknownEnabled;
    String mExternalUnknownReplyMessage;

    /**
     * The three audience flags start false and the messages start null, so an audience missing
     * from the response reads as disabled with no message.
     */
    GetOofJob(Context context, BodyTypeElement bodyType) {
        super(context);
        mBodyType = bodyType;
        mAppliesToInternalEnabled = false;
        mAppliesToExternalKnownEnabled = false;
        mAppliesToExternalUnknownEnabled = false;
        mInternalReplyMessage = null;
        mExternalKnownReplyMessage = null;
        mExternalUnknownReplyMessage = null;
    }

    @Override
    protected EASCommandBase makeupEASCommand(boolean useProxy)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException,
            Account.AccountNotReadyException, Mailbox.MailboxNotReadyException,
            Exceptions.StorageNotReadyException {
        if (null == mBodyType) {
            throw new IllegalArgumentException("BodyType should not be NULL.");
        }
        // The request tree nests as Settings, then Oof, then Get holding the body type.
        SettingsElement settings = new SettingsElement(new OofElement(new GetElement(mBodyType)));
        // Server properties come from the default account, with useProxy passed through unchanged.
        final CommandSettings command =
                new CommandSettings(mContext, Account.getDefault(mContext).getProperties(useProxy),
                        settings);
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException {
        // The casts assume the pair came from the CommandSettings built above; any other request
        // or response type throws ClassCastException here.
        RequestSettings requestSettings = (RequestSettings) request;
        ResponseSettings responseSettings = (ResponseSettings) response;

        // assert
        Assert.assertNotNull(requestSettings);
        Assert.assertNotNull(responseSettings);

        // A response without a top element is rejected before its status is read.
        if (null == responseSettings.getTopElement()) {
            throw new EASResponseException("Empty Settings response.");
        }

        SettingsElement.StatusElement status = responseSettings.getStatus();
        if (null == status) {
            throw new EASResponseException("Null Settings status.");
        }

        // Only SUCCESS parses the Oof block; any other status leaves every field as it was before
        // this call.
        if (status == SettingsElement.StatusElement.SUCCESS) {
            OofElement oof = responseSettings.getOof();
            if (null == oof) {
                throw new EASResponseException("Null Settings oof.");
            }

            // Fully qualified because this StatusElement belongs to OofElement and differs from
            // SettingsElement.StatusElement used above.
            com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofElement.StatusElement oofStatus =
                    oof.getOofStatus();
            if (null == oofStatus) {
                throw new EASResponseException("Null Settings oof status.");
            }
            mOofStatus = oofStatus.enumValue();

            GetElement oofGetInfo = oof.getOofGetInfo();
            if (null == oofGetInfo) {
                throw new EASResponseException("Null Settings oof get.");
            }

            // A missing OofState is recorded as DISABLED rather than keeping a previous value.
            OofStateElement oofState = oofGetInfo.getOofState();
            if (oofState != null) {
                mOofState = oofState.enumValue();
            } else {
                mOofState = OofStateElement.DISABLED.enumValue();
            }

            // Times are copied as the raw element strings, and set to null when absent so a value
            // from an earlier response is not kept.
            StartTimeElement oofStartTime = oofGetInfo.getStartTime();
            if (oofStartTime != null) {
                mOofStartTime = oofStartTime.value();
            } else {
                mOofStartTime = null;
            }

            EndTimeElement oofEndTime = oofGetInfo.getEndTime();
            if (oofEndTime != null) {
                mOofEndTime = oofEndTime.value();
            } else {
                mOofEndTime = null;
            }

            // Unlike the state and times, the audience flags and messages are not reset here, so
            // an audience absent from this response keeps whatever values the fields already held.
            parseOofMeassages(oofGetInfo.getOofMessageList());

        } else {
            EasSettings.Eventlog.e(mContext, TAG, "Settings failed... " + status);
        }
        // Returns the top-level Settings status, not the Oof status; a SUCCESS return can carry
        // any value in mOofStatus.
        return status.enumValue();
    }

    /**
     * Each entry is assigned to the first audience marker found, checked in the order Internal,
     * ExternalKnown, ExternalUnknown; entries with no marker are skipped, and a later entry for
     * the same audience overwrites an earlier one.
     */
    private void parseOofMeassages(OofMessageElement[] oofMessages) {
        if (oofMessages == null) {
            return;
        }

        for (OofMessageElement oofMessage:oofMessages) {
            if (oofMessage == null) {
                continue;
            }

            // Get AppliesTo* information.
            if (oofMessage.mAppliesToInternal != null) {
                if (oofMessage.mEnabled != null) {
                    // Enum value 0 maps to false and any other value to true, so 1 gives enabled.
                    mAppliesToInternalEnabled =
                        (oofMessage.mEnabled.enumValue()==0)?false:true ;
                }
                // A null reply message leaves the stored message unchanged rather than clearing
                // it.
                if (oofMessage.mReplyMessage != null) {
                    mInternalReplyMessage = oofMessage.mReplyMessage.value();
                }
            } else if (oofMessage.mAppliesToExternalKnown != null) {
                if (oofMessage.mEnabled != null) {
                    mAppliesToExternalKnownEnabled =
                        (oofMessage.mEnabled.enumValue()==0)?false:true;
                }
                if (oofMessage.mReplyMessage != null) {
                    mExternalKnownReplyMessage = oofMessage.mReplyMessage.value();
                }
            } else if (oofMessage.mAppliesToExternalUnknown != null) {
                if (oofMessage.mEnabled != null) {
                    mAppliesToExternalUnknownEnabled =
                        (oofMessage.mEnabled.enumValue()==0)?false:true;
                }
                if (oofMessage.mReplyMessage != null) {
                    mExternalUnknownReplyMessage = oofMessage.mReplyMessage.value();
                }
            }
        }

    }
}
