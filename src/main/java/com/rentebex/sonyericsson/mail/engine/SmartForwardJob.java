/*
 * Forwards a stored mail item by asking the server to forward it from its own copy, sending MIME
 * content held in a local file. Both constructors look up the item's server id from its local row
 * id. They split the id into folder and item ids, or into a long id for items in the search
 * folder. The full constructor also builds a SmartForwardElement in advance, but only when the
 * account is version 14.0. makeupEASCommand checks the fields required for that version and builds
 * either CommandSmartForward2010 or CommandSmartForward. handleResponse only checks the types and
 * nulls of the request and response.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSmartForward;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSmartForward2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartForward;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartForward2010;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSmartForward;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSmartForward2010;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.AccountIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.ClientIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.FolderIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.InstanceIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.ItemIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.LongIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.MIMEElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.ReplaceMimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SaveInSentItemsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SmartForwardElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SourceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.TemplateIDElement;

import java.io.File;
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
 * AccountInfo.is14Ver() is asked again in the full constructor, in makeupEASCommand and in
 * handleResponse, and the chosen command, the required fields and the casts all depend on it.
 */
public final class SmartForwardJob extends CancelableJob {
    private static final String TAG = SmartForwardJob.class.getSimpleName();

    /**
     * Created from the context in each constructor. It supplies the version check, the client
     * unique id and the save-in-sent flag.
     */
    private final AccountInfo mInfo;
    /**
     * Null when EasItemId.fetch returns null for the row id. Every id field then stays null.
     */
    private final EasItemId mServerId;
    /**
     * Path of the MIME message. The short constructor stores it even without a server id; the full
     * constructor stores null in that case.
     */
    private final File mRFC822File;

    // Members only for version 14.0
    private final SmartForwardElement mSmartForward;
    /**
     * Kept only on 14.0 accounts with a resolved server id, and passed to CommandSmartForward2010
     * alongside the prebuilt element.
     */
    private final File mWbxmlFile;
    /**
     * Both constructors set these from the server id. A search-folder item gets mLongId alone; any
     * other item gets mFolderId and mItemId.
     */
    String mFolderId = null;
    String mItemId = null;
    String mLongId = null;


    /**
     * This constructor leaves mSmartForward null, so on a 14.0 account makeupEASCommand always
     * throws IllegalArgumentException. The three id fields are split from the server id and reach
     * CommandSmartForward that way.
     */
    public SmartForwardJob(Context context, long itemRid, File rfc822File) {
        super(context);
        mInfo = new AccountInfo(context);
        // Fetches the server-side id for the local row itemRid. The result may be null, and every
        // later use of it is guarded.
        mServerId = EasItemId.fetch(context.getContentResolver(),
                                                2,
                                                itemRid);
        if (mServerId != null) {
            // Items in the search folder are addressed by their long id.
            if (mServerId.folderId.equals("rentebex:search_folder")) {
                mLongId = mServerId.itemId;
            } else {
                mFolderId = mServerId.folderId;
                mItemId = mServerId.itemId;
            }
        }
        // Assigned whether or not the lookup succeeded. On a pre-14.0 account with a missing
        // server id, makeupEASCommand therefore fails on mServerId, not on this file.
        mRFC822File = rfc822File;
        mSmartForward = null;
        mWbxmlFile = null;
    }

    /**
     * With no server id this leaves the file, the element and the WBXML file all null, so
     * makeupEASCommand throws IllegalArgumentException on either version. On a pre-14.0 account
     * accountId, isReplaceMime, instanceId, rmTemplateId and wbxmlFile are ignored.
     */
    public SmartForwardJob(Context context, long itemRid,
                            String accountId, File rfc822File, boolean isReplaceMime,
                            String instanceId, String rmTemplateId,
                            File wbxmlFile) {
        super(context);

        mInfo = new AccountInfo(context);
        mServerId = EasItemId.fetch(context.getContentResolver(),
                                    2,
                                    itemRid);
        if (mServerId != null) {
            // Items in the search folder are addressed by their long id.
            if (mServerId.folderId.equals("rentebex:search_folder")) {
                mLongId = mServerId.itemId;
            } else {
                mFolderId = mServerId.folderId;
                mItemId = mServerId.itemId;
            }
            mRFC822File = rfc822File;
            // The id fields must be assigned before this call, because makeSmartForward reads
            // mFolderId, mItemId and mLongId to build the source.
            if (mInfo.is14Ver()) {
                mSmartForward = makeSmartForward(accountId, rfc822File, isReplaceMime, instanceId, rmTemplateId);
                mWbxmlFile = wbxmlFile;
            } else {
                mSmartForward = null;
                mWbxmlFile = null;
            }
        } else {
            mRFC822File = null;
            mSmartForward = null;
            mWbxmlFile = null;
        }
    }

    /**
     * Chooses the source reference in priority order. A non-null instanceId always wins and gives
     * FolderId, ItemId and InstanceId even if mLongId is set. Next, a long id gives a LongId-only
     * source. Otherwise the source has FolderId and ItemId. For example, a search-folder item with
     * no instance id yields a source holding only its long id.
     */
    private SmartForwardElement makeSmartForward(String accountId, File rfc822File, boolean isReplaceMime,
                                                String instanceId, String rmTemplateId) {
        SourceElement src;
        if (instanceId != null) {
            src =
                new SourceElement(
                    FolderIdElement.createInstance(mFolderId),
                    ItemIdElement.createInstance(mItemId),
                    InstanceIdElement.createInstance(instanceId)
                );
        } else if (mLongId != null) {
            src = new SourceElement(LongIdElement.createInstance(mLongId));
        } else {
            src =
                new SourceElement(
                    FolderIdElement.createInstance(mFolderId),
                    ItemIdElement.createInstance(mItemId)
                );
        }

        // The MIME element carries the file's absolute path, not its content, so rfc822File must
        // be non-null here. accountId and rmTemplateId are passed to their element factories as
        // given.
        SmartForwardElement sf =
            new SmartForwardElement(
                ClientIdElement.createInstance(mInfo.getUniqueId()),
                src,
                SaveInSentItemsElement.createInstance(mInfo.isSaveInSent()),
                ReplaceMimeElement.createInstance(isReplaceMime),
                MIMEElement.createInstance(rfc822File.getAbsolutePath()),
                AccountIdElement.createInstance(accountId),
                TemplateIDElement.createInstance(rmTemplateId)
            );

        return sf;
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
        // Pre-14.0 accounts need the server id and the file; 14.0 accounts need only the prebuilt
        // element, which exists only when the full constructor found a server id.
        if (!mInfo.is14Ver()) {
            if ((mServerId == null) || (mRFC822File == null)) {
                throw new IllegalArgumentException("ServerId and RFC822File should not be NULL.");
            }
        } else {
            if (mSmartForward == null) {
                throw new IllegalArgumentException("SmartForward should not be NULL.");
            }
        }
        // Looked up at command-build time, not at construction, so the properties reflect the
        // default account when the job runs.
        final Account account = Account.getDefault(mContext);
        // The pre-14.0 command receives the split ids directly; exactly one of mLongId or the
        // mFolderId and mItemId pair is set, matching the constructor's branch.
        return mInfo.is14Ver()
                ? new CommandSmartForward2010(mContext, account.getProperties(useProxy), mSmartForward, mRFC822File, mWbxmlFile)
                : new CommandSmartForward(mContext, account.getProperties(useProxy), mRFC822File, mFolderId, mItemId, mLongId, null, mInfo.isSaveInSent());
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException {
        // The casts must match the command chosen in makeupEASCommand. A mismatched pair throws
        // ClassCastException.
        if (mInfo.is14Ver()) {
            final RequestSmartForward2010 requestSmartForward = (RequestSmartForward2010) request;
            final ResponseSmartForward2010 responseSmartForward = (ResponseSmartForward2010) response;

            Assert.assertNotNull(requestSmartForward);
            Assert.assertNotNull(responseSmartForward);
        } else {
            final RequestSmartForward requestSmartForward = (RequestSmartForward) request;
            final ResponseSmartForward responseSmartForward = (ResponseSmartForward) response;

            Assert.assertNotNull(requestSmartForward);
            Assert.assertNotNull(responseSmartForward);
        }
        // Always 1 once the casts and assertions pass; no field of the response is read.
        return 1;
    }
}
