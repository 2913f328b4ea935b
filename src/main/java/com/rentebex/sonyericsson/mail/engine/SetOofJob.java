/*
 * Sends an EAS Settings command that sets the out-of-office state, its time window and, unless the
 * state is 0, three auto-reply messages. The three messages are for internal senders, known
 * external senders and unknown external senders. The constructor only stores the values.
 * makeupEASCommand builds the element tree Settings > Oof > Set and wraps it in a CommandSettings
 * that uses the default account's properties. handleResponse then checks the reply at each level.
 * It copies the Oof status into mOofStatus only when the top-level status is SUCCESS, and it
 * returns the top-level status as the job result.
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
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.AppliesToExternalKnownElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.AppliesToExternalUnknownElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.AppliesToInternalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.EnabledElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.EndTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofMessageElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OofStateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.ReplyMessageElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.StartTimeElement;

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

/**
 * All settings are fixed at construction, so a job instance always sends the same request.
 * mOofStatus is its only state that changes.
 */
public final class SetOofJob extends CancelableJob {
    private static final String TAG = SetOofJob.class.getSimpleName();

    /**
     * Package-visible so code in this package can read the result after the job runs. Only
     * handleResponse writes it, and only on a SUCCESS response; otherwise it keeps its previous
     * value, which is 0 on a fresh instance.
     */
    int mOofStatus;
    /**
     * Passed to OofStateElement.getInstance. The value 0 also makes makeupEASCommand omit all
     * reply messages.
     */
    private final int mOofState;
    /**
     * Both times are passed through unchanged as strings into StartTimeElement and EndTimeElement;
     * no parsing or range check is done here.
     */
    private final String mStartTime;
    private final String mEndTime;
    private final boolean mInternalEnabled;
    private final String mInternalReplyMessage;
    /**
     * Compared with BodyTypeElement.HTML.value() by exact, case-sensitive equals; any other string
     * becomes TEXT. Must be non-null when the state is non-zero, because equals is called on it.
     * The same holds for the two other body-type fields.
     */
    private final String mInternalBodyType;
    private final boolean mExternalKnownEnabled;
    private final String mExternalKnownReplyMessage;
    private final String mExternalKnownBodyType;
    private final boolean mExternalUnknownEnabled;
    private final String mExternalUnknownReplyMessage;
    private final String mExternalUnknownBodyType;

    /**
     * Package-private and performs no validation. Every argument is stored as given, and the null
     * or format rules above only take effect when makeupEASCommand runs.
     */
    SetOofJob(Context context, int oofState, String startTime, String endTime,
            boolean internalEnabled,
            String internalReplyMessage, String internalBodyType,
            boolean externalKnownEnabled,
            String externalKnownReplyMessage, String externalKnownBodyType,
            boolean externalUnknownEnabled,
            String externalUnknownReplyMessage, String externalUnknownBodyType) {
        super(context);
        mOofState = oofState;
        mStartTime = startTime;
        mEndTime = endTime;
        mInternalEnabled = internalEnabled;
        mInternalReplyMessage = internalReplyMessage;
        mInternalBodyType = internalBodyType;
        mExternalKnownEnabled = externalKnownEnabled;
        mExternalKnownReplyMessage = externalKnownReplyMessage;
        mExternalKnownBodyType = externalKnownBodyType;
        mExternalUnknownEnabled = externalUnknownEnabled;
        mExternalUnknownReplyMessage = externalUnknownReplyMessage;
        mExternalUnknownBodyType = externalUnknownBodyType;
    }

    @Override
    protected EASCommandBase makeupEASCommand(boolean useProxy)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException,
            Account.AccountNotReadyException, Mailbox.MailboxNotReadyException,
            Exceptions.StorageNotReadyException {
        // Slot order is fixed: 0 internal, 1 known external, 2 unknown external. Each element
        // fills exactly one of its three AppliesTo positions and passes null for the other two.
        OofMessageElement[] oofMessages = new OofMessageElement[3];

        // A non-zero state always sends all three messages, even those whose enabled flag is
        // false; the flag only sets each message's Enabled element.
        if (mOofState != 0) {
            // Not None
            oofMessages[0] = new OofMessageElement(
                    new AppliesToInternalElement(),
                    null,
                    null,
                    mInternalEnabled ? EnabledElement.TRUE : EnabledElement.FALSE,
                    new ReplyMessageElement(mInternalReplyMessage),
                    mInternalBodyType.equals(BodyTypeElement.HTML.value())
                            ? BodyTypeElement.HTML
                            : BodyTypeElement.TEXT);

            oofMessages[1] = new OofMessageElement(
                    null,
                    new AppliesToExternalKnownElement(),
                    null,
                    mExternalKnownEnabled ? EnabledElement.TRUE : EnabledElement.FALSE,
                    new ReplyMessageElement(mExternalKnownReplyMessage),
                    mExternalKnownBodyType.equals(BodyTypeElement.HTML.value())
                            ? BodyTypeElement.HTML
                            : BodyTypeElement.TEXT);

            oofMessages[2] = new OofMessageElement(
                    null,
                    null,
                    new AppliesToExternalUnknownElement(),
                    mExternalUnknownEnabled ? EnabledElement.TRUE : EnabledElement.FALSE,
                    new ReplyMessageElement(mExternalUnknownReplyMessage),
                    mExternalUnknownBodyType.equals(BodyTypeElement.HTML.value())
                            ? BodyTypeElement.HTML
                            : BodyTypeElement.TEXT);
        } else {
            // Replaces the three-slot array with null, so SetElement receives no messages at all
            // rather than three empty slots.
            oofMessages = null; // None
        }

        // State, start time and end time are sent for every state value, including 0; only the
        // message list depends on the state.
        final SettingsElement settings = new SettingsElement(
                new OofElement(
                        new SetElement(
                                OofStateElement.getInstance(mOofState),
                                new StartTimeElement(mStartTime),
                                new EndTimeElement(mEndTime),
                                oofMessages
                                )
                        )
                );
        // useProxy is forwarded unchanged to the default account's properties, so the same job can
        // be built for a direct or a proxied connection.
        final CommandSettings command = new CommandSettings(mContext,
                Account.getDefault(mContext).getProperties(useProxy), settings);
        return command;
    }

    /**
     * Casts the generic request and response to their Settings forms. A different type would throw
     * ClassCastException before any check below runs.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException {
        final RequestSettings requestSettings = (RequestSettings) request;
        final ResponseSettings responseSettings = (ResponseSettings) response;

        // The junit assertions fail with an error on null instead of an EASResponseException.
        Assert.assertNotNull(requestSettings);
        Assert.assertNotNull(responseSettings);

        // Each missing level of the response is reported as an EASResponseException with its own
        // message: top element, status, Oof element, then Oof status.
        if (responseSettings.getTopElement() == null) {
                throw new EASResponseException("Empty Settings response.");
        }

        final SettingsElement.StatusElement status = responseSettings.getStatus();
        if (status == null) {
            throw new EASResponseException("Null Settings status.");
        }

        // On any non-SUCCESS status the Oof element is not read, and mOofStatus is left as it was.
        if (status == SettingsElement.StatusElement.SUCCESS) {
            final OofElement oof = responseSettings.getOof();
            if (oof == null) {
                throw new EASResponseException("Null Settings oof.");
            }

            final OofElement.StatusElement oofStatus = oof.getOofStatus();
            if (oofStatus == null) {
                throw new EASResponseException("Null Settings oof status");
            }

            // Stores the Oof-level status separately because the method's return value carries
            // only the top-level status.
            mOofStatus = oofStatus.enumValue();
        }

        // Returns the Settings-level status, not the Oof status. A SUCCESS reply whose Oof part
        // failed therefore still returns SUCCESS's value, and the Oof outcome is visible only
        // through mOofStatus.
        return status.enumValue();
    }
}
