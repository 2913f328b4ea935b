/*
 * Sends a MeetingResponse command that accepts, tentatively accepts or declines one meeting
 * request item, then checks the server's reply. makeupEASCommand builds a single Request from the
 * stored folder and item ids. handleResponse reads the first Result and, on success, checks that
 * its request id echoes the one sent and, for an accept, that a calendar id came back. The
 * status's enum value goes to the optional result handler and is returned.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestMeetingResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseMeetingResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandMeetingResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.CalendarIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.RequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.RequestIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.ResultElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.UserResponseElement;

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

public final class MeetingResponseJob extends CancelableJob {
    private static final String TAG = MeetingResponseJob.class.getSimpleName();

    /**
     * The folder id and item id are sent as CollectionId and RequestId, and both are required when
     * the command is built.
     */
    private final String mFolderId;
    private final String mItemId;
    private final boolean mAccept;
    /**
     * Only matters when mAccept is true; with mAccept false the response is DECLINED whatever this
     * holds.
     */
    private final boolean mTentatively;

    /* package */MeetingResponseJob(Context context, CancelableJob.ResultHandler resultHandler,
            String folderId, String itemId, boolean accept, boolean tentatively) {
        super(context, resultHandler);
        mFolderId = folderId;
        mItemId = itemId;
        mAccept = accept;
        mTentatively = tentatively;
    }

    /* package */MeetingResponseJob(Context context, String folderId, String itemId,
            boolean accept, boolean tentatively) {
        // Delegates with a null result handler, so handleResponse reports only through its return
        // value.
        this(context, null, folderId, itemId, accept, tentatively);
    }

    @Override
    protected EASCommandBase makeupEASCommand(boolean unifiedSession)
            throws IllegalArgumentException, EASClientException, EASVersionException,
                   PolicyException, MalformedURLException, ProtocolException,
                   ClientProtocolException, HttpResponseException, SSLException,
                   UnknownHostException, SocketException, SocketTimeoutException,
                   InterruptedIOException, IOException, Account.AccountNotReadyException,
                   Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
        // Both ids are checked before any account lookup or element is built.
        if ((mFolderId == null) || (mItemId == null)) {
            throw new IllegalArgumentException("FolderId/ItemId should not be NULL.");
        }

        // The response is chosen as follows: accept with tentatively gives TENTATIVELY_ACCEPTED,
        // accept alone gives ACCEPTED, and no accept gives DECLINED, whatever tentatively is.
        MeetingResponseElement client = new MeetingResponseElement(
            new RequestElement[] {
                new RequestElement(
                    mAccept ? (mTentatively ? UserResponseElement.TENTATIVELY_ACCEPTED :
                                              UserResponseElement.ACCEPTED) :
                              UserResponseElement.DECLINED,
                    new CollectionIdElement(mFolderId),
                    new RequestIdElement(mItemId))
            }
        );

        // unifiedSession is passed straight through to getProperties. Account.getDefault may throw
        // AccountNotReadyException, which this method declares.
        return new CommandMeetingResponse(mContext, Account.getDefault(mContext)
                .getProperties(unifiedSession), client);
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
        throws EASResponseException {
        // The casts assume that the request and response belong to the command built above.
        RequestMeetingResponse client = (RequestMeetingResponse) request;
        ResponseMeetingResponse server = (ResponseMeetingResponse) response;
        int result;

        Assert.assertNotNull(server);

        if (server.getTopElement() == null) {
            throw new EASResponseException("Empty MeetingResponse response.");
        }

        ResultElement[] resultElements = server.getResult();
        if (resultElements == null) {
            throw new EASResponseException("No MeetingResponse Result.");
        }

        // Only the first result is evaluated.
        StatusElement statusElement = resultElements[0].mStatus;
        if (statusElement == null) {
            throw new EASResponseException("Null MeetingResponse Status.");
        }

        if (statusElement == StatusElement.SUCCESS) {
            RequestIdElement requestIdElement = resultElements[0].mRequestId;
            // A success counts only if the echoed RequestId equals the RequestId of the first
            // Request sent. A missing or different id throws.
            if ((requestIdElement == null) || !requestIdElement.value()
                    .equals(((MeetingResponseElement) client.getTopElement())
                            .mRequest[0].mRequestId.value())) {
                throw new EASResponseException("No matching MeetingResponse RequestId.");
            }

            // Accepts, including tentative ones, must return a CalendarId; a decline need not.
            if (mAccept) {
                CalendarIdElement calendarIdElement = resultElements[0].mCalendarId;
                if (calendarIdElement == null) {
                    throw new EASResponseException("No MeetingResponse CalendarId.");
                }
            }
        }

        // Statuses other than success do not throw; their enum value is returned just as success
        // is.
        result = statusElement.enumValue();

        if (mResultHandler != null) {
            mResultHandler.process(result);
        }

        return result;
    }
}
