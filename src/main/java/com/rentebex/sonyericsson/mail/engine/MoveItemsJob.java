/*
 * Moves mail items between two folders of the default account, either locally or with an Exchange
 * ActiveSync request, and returns an int result code. One constructor sets up a move of listed
 * item ids, sent as a MoveItems command; the other sets up a move of a whole conversation, sent as
 * an ItemOperations Move. run() reads only the final fields set there. It resolves the account and
 * mailbox manager and checks the ids. It then skips the server when both folders are local, and
 * otherwise makes sure the destination folder has done its initial sync. Last, it sends the
 * command with provisioning and retry, and turns the response status or any caught exception into
 * the returned code.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseMoveItems;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandMoveItems;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ConversationIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.MoveAlwaysElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.DstFldIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.MoveElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.MoveItemsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.SrcFldIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.SrcMsgIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.StatusElement;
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

/**
 * All fields are final and run() changes none of them, so running the same job again sends the
 * same request.
 */
public final class MoveItemsJob {

    private static final String TAG = MoveItemsJob.class.getSimpleName(); // "MoveItemsJob"

    private final Context mContext;
    /**
     * Passed with both folder ids to getFolderType, getSyncKey and doInitialSync, so source and
     * destination are always looked up under the same kind.
     */
    private final int     mFolderKind;
    private final String  mSrcFolderId;
    private final String  mDstFolderId;
    /**
     * Chooses the branch in run(): which ids are checked for null and whether MoveItems or
     * ItemOperations is sent.
     */
    private final boolean mIsConversationMove;
    private final String  mConversationId;
    /**
     * Read only in the conversation branch, where true adds an Options element that holds
     * MoveAlways.
     */
    private final boolean mMoveAlways;
    /**
     * Null for conversation moves; otherwise each entry becomes one Move element, in array order.
     */
    private final String[] mItemIds;

    /**
     * Null arguments are accepted here and rejected only when run() checks them, which yields
     * result 0.
     */
    public MoveItemsJob(Context context, int folderKind, String srcFolderId, String[] itemIds, String dstFolderId) {
        mContext = context;
        mFolderKind = folderKind;
        mSrcFolderId = srcFolderId;
        mItemIds = itemIds;
        mDstFolderId = dstFolderId;

        mIsConversationMove = false;
        mConversationId = null;
        mMoveAlways = false;
    }

    public MoveItemsJob(Context context, String conversationId, String srcFolderId, String dstFolderId, boolean moveAlways) {
        mContext = context;
        // Hard-coded to 2 for every conversation move instead of taken from the caller.
        mFolderKind = 2;
        mSrcFolderId = srcFolderId;
        mItemIds = null;
        mDstFolderId = dstFolderId;

        mIsConversationMove = true;
        mConversationId = conversationId;
        mMoveAlways = moveAlways;
    }

    /**
     * Returns 1 when nothing more is needed or every MoveItems status is SUCCESS. Otherwise it
     * returns one of these: a failing server status value, a result from initial sync or
     * provisioning, an HTTP status code, 0 for missing ids, or a negative code chosen by exception
     * type. Assert failures throw AssertionFailedError, an Error that none of these catch clauses
     * handle.
     */
    public int run() {
        // The local-to-local path and a fully successful MoveItems response both leave this at 1.
        int result = 1;

        final Account account;
        final MailboxManager mboxMgr;
        final ContentResolver cr;

        try {
            account = Account.getDefault(mContext);
            mboxMgr = account.getMailbox().getManager();
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            // Returned before any id check or folder lookup, like the -103 case below.
            result = -102;
            return result;
        } catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            result = -103;
            return result;
        }

        cr = mContext.getContentResolver();

        try {
            if (!mIsConversationMove) {
                // An empty item array passes this check and sends a MoveItems command that holds
                // no Move elements.
                if (mSrcFolderId == null || mItemIds == null || mDstFolderId == null) {
                    throw new IllegalStateException(String.format("SrcFolderId: %s, DstFolderId: %s", mSrcFolderId, mDstFolderId));
                }
            } else {
                if (mSrcFolderId == null || mConversationId == null || mDstFolderId == null) {
                    throw new IllegalStateException(String.format("SrcFolderId: %s, ConversationId: %s, DstFolderId: %s", mSrcFolderId, mConversationId, mDstFolderId));
                }
            }

            final int srcFolderType = MailboxManager.getFolderType(cr, mFolderKind, mSrcFolderId);
            final int dstFolderType = MailboxManager.getFolderType(cr, mFolderKind, mDstFolderId);
            // Only both-local counts as local; a move with a single local folder falls to the
            // assertion below.
            if (EmailProvider.Folders.isLocalFolder(srcFolderType) && EmailProvider.Folders.isLocalFolder(dstFolderType)) {
                // A move between two local folders needs no server request.
                result = 1;
            } else {
                Assert.assertFalse(TAG + " should not be used between the non-local folder and the local folder such as Draft/Outbox.",
                                   (EmailProvider.Folders.isLocalFolder(srcFolderType) || EmailProvider.Folders.isLocalFolder(dstFolderType)));

                final SyncKeyElement srcSyncKey = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mSrcFolderId));
                // The source must already be synced or an assertion error is thrown; the
                // destination, by contrast, is synced here on demand.
                Assert.assertFalse("Initial synchronization on the source folder must be completed before Move operation.", SyncItemsJob.isInitialSyncRequired(srcSyncKey));
                final SyncKeyElement dstSyncKey = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mDstFolderId));

                if (SyncItemsJob.isInitialSyncRequired(dstSyncKey)) {
                    // Any result other than 1 is returned as it is, and the move is never sent.
                    result = SyncItemsJob.doInitialSync(mContext, mFolderKind, mDstFolderId);
                    if (result != 1) {
                        return result;
                    }
                }

                // Fill Elements.
                if (!mIsConversationMove) {
                    MoveElement[] moveList = new MoveElement[mItemIds.length];
                    int i = 0;
                    for (String item : mItemIds) {
                        // Every Move element repeats the same source and destination folder; only
                        // the message id differs.
                        moveList[i++] = new MoveElement(new SrcMsgIdElement(item), new SrcFldIdElement(mSrcFolderId), new DstFldIdElement(mDstFolderId));
                    }
                    MoveItemsElement moveItems = new MoveItemsElement(moveList);

                    // Send MoveItems command
                    CommandMoveItems command = new CommandMoveItems(mContext, account.getProperties(false), moveItems);
                    ResponseMoveItems ret = null;
                    // The first try uses getProperties(false). A PolicyException runs ProvisionJob
                    // and, when it returns 1, resends once with the same properties. Any other
                    // exception is dropped and the command is rebuilt with getProperties(true); a
                    // PolicyException on that send provisions and resends again. Exceptions from
                    // these resends are not caught here and go to the outer catch clauses.
                    try {
                        ret = command.sendCommand();
                    } catch (PolicyException e) {
                        // On success this sets result to 1 again, so the status loop below still
                        // starts from 1.
                        result = new ProvisionJob(mContext).run();
                        if (result != 1) {
                            // Thrown from a catch block, so the sibling catch (Exception) does not
                            // see it; the outer handler maps it to -7.
                            throw new ProvisionException("Provision failed..." + result);
                        }
                        command = new CommandMoveItems(mContext, account.getProperties(false), moveItems);
                        ret = command.sendCommand();
                    } catch (Exception e) {
                        command = new CommandMoveItems(mContext, account.getProperties(true), moveItems);
                        try {
                            ret = command.sendCommand();
                        } catch (PolicyException ee) {
                            result = new ProvisionJob(mContext).run();
                            if (result != 1) {
                                throw new ProvisionException("Provision failed..." + result);
                            }
                            command = new CommandMoveItems(mContext, account.getProperties(true), moveItems);
                            ret = command.sendCommand();
                        }
                    }

                    // Parse response
                    Assert.assertNotNull(ret);
                    // A response with no top element counts as a protocol error and ends as -6.
                    if (ret.getTopElement() == null) {
                        throw new EASResponseException("Empty MoveItems response.");
                    }

                    ResponseElement[] responses = ret.getResponse();
                    if (responses == null) {
                        throw new EASResponseException("Null MoveItems responses.");
                    } else {
                        // A null status aborts the loop with -6. Each non-success status
                        // overwrites result, so the last failing entry in response order wins: for
                        // statuses [SUCCESS, A, B] the result is B's enumValue.
                        for (ResponseElement item : responses) {
                            StatusElement status = item.getStatus();
                            if (status == null) {
                                throw new EASResponseException("Null MoveItems status.");
                            } else if (status != StatusElement.SUCCESS) {
                                result = status.enumValue();
                            }
                        }
                    }
                } else { // If mIsConversationMove is true, then  
                    // send an ItemOperations command (not MoveItems).
                    final OptionsElement opt;
                    // When false, null is passed as the options of the MoveElement, so no Options
                    // element is added.
                    if (mMoveAlways) {
                        opt = new OptionsElement(MoveAlwaysElement.createInstance());
                    } else {
                        opt = null;
                    }
                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.MoveElement mv =
                            new com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.MoveElement(ConversationIdElement.createInstance(mConversationId),
                            com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.DstFldIdElement.createInstance(mDstFolderId), opt);
                    // A conversation move always sends exactly one Move element.
                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.MoveElement[] moves = {mv};
                    ItemOperationsElement ioElm = new ItemOperationsElement(moves);

                    // Send an ItemOperations command (ItemOperations/Move)
                    CommandItemOperations cmd = new CommandItemOperations(mContext, account.getProperties(false), ioElm, null);
                    ResponseItemOperations ret = null;
                    // Same provision-and-retry scheme as the MoveItems branch, with the final
                    // constructor argument null on every attempt.
                    try {
                        ret = cmd.sendCommand();
                    } catch (PolicyException e) {
                        result = new ProvisionJob(mContext).run();
                        if (result != 1) {
                            throw new ProvisionException("Provision failed..." + result);
                        }
                        cmd = new CommandItemOperations(mContext, account.getProperties(false), ioElm, null);
                        ret = cmd.sendCommand();
                    } catch (Exception e) {
                        cmd = new CommandItemOperations(mContext, account.getProperties(true), ioElm, null);
                        try {
                            ret = cmd.sendCommand();
                        } catch (PolicyException ee) {
                            result = new ProvisionJob(mContext).run();
                            if (result != 1) {
                                throw new ProvisionException("Provision failed..." + result);
                            }
                            cmd = new CommandItemOperations(mContext, account.getProperties(true), ioElm, null);
                            ret = cmd.sendCommand();
                        }
                    }

                    // Parse response
                    Assert.assertNotNull(ret);
                    if (ret.getTopElement() == null) {
                        throw new EASResponseException("Empty MoveItems (ItemOperations/Move) response.");
                    }

                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ResponseElement itemResp = ret.getResponse();
                    if (itemResp == null) {
                        throw new EASResponseException("Null MoveItems (ItemOperations/Move) responses.");
                    } else {
                        // Only the first Move entry of the response is read; an empty array or a
                        // missing status ends as -6.
                        if (itemResp.mMove.length == 0 || itemResp.mMove[0].mStatus == null) {
                            throw new EASResponseException("Null MoveItems (ItemOperations/Move) status.");
                        }
                        // The server's status number is returned as sent, with no mapping onto 1
                        // as in the MoveItems branch.
                        result = Integer.parseInt(itemResp.mMove[0].mStatus.value());
                    }
                }
            }

        } catch (HttpResponseException e) {
            // The raw HTTP status is returned. This clause must come before
            // ClientProtocolException, its superclass in Apache HttpClient, or Java rejects it as
            // unreachable.
            result = e.getStatusCode(); // ex) 401, 403
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (IllegalStateException e) {
            // Reached from the id check above, so missing ids give 0.
            result = 0;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketException e) {
            result = -1;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so it must be caught
            // first to get -2 instead of -12.
            result = -2;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (InterruptedIOException e) {
            result = -12;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (UnknownHostException e) {
            result = -3;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (javax.net.ssl.SSLException e) {
            result = -4;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASVersionException e) {
            result = -5;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASResponseException e) {
            result = -6;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (ProvisionException e) {
            result = -7;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (PolicyException e) {
            result = -8;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (MalformedURLException e) {
            result = -13;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (java.net.ProtocolException e) {
            result = -14;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (org.apache.http.client.ClientProtocolException e) {
            result = -15;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (IOException e) {
            // Catches any IOException subtype not matched by the clauses above.
            result = -16;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASClientException e) {
            result = -999;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }

        // Every path that does not return early or throw out of run() reaches here, whether it
        // succeeded or was mapped from an exception.
        return result;
    }

}
