/*
 * Sends a composed message through EAS, choosing between two command forms according to
 * AccountInfo.is14Ver. On the version-14 path the five-argument constructor prebuilds a SendMail
 * element, and the command also gets the RFC822 and WBXML files. On the other path the plain
 * command sends the RFC822 file with the save-in-sent flag. handleResponse only checks the request
 * and response types and reports 1.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSendMail;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSendMail2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSendMail;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSendMail2010;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSendMail;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSendMail2010;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.AccountIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.ClientIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.MIMEElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SaveInSentItemsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SendMailElement;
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

public final class SendMailJob extends CancelableJob {
	private static final String TAG = SendMailJob.class.getSimpleName();
	/**
	 * Message file. It is required on the non-14 path, and on the 14 path its absolute path is
	 * also embedded in mSendMail.
	 */
	private final File mRFC822File;
	/**
	 * Extra file handed to the version-14 command; it is null on the other path.
	 */
	private final File mWbxmlFile;
	/**
	 * Built only by the five-argument constructor on a version-14 account; otherwise it stays
	 * null.
	 */
	private final SendMailElement mSendMail;
	private final AccountInfo mInfo;
	
	/**
	 * Leaves mSendMail null. On a version-14 account makeupEASCommand then throws
	 * IllegalArgumentException, so this constructor only works for accounts where is14Ver is
	 * false.
	 */
	public SendMailJob(Context context, File rfc822File) {
		super(context);
		mInfo = new AccountInfo(context);
		mRFC822File = rfc822File;
		mSendMail = null;
		mWbxmlFile = null;
	}

	/**
	 * On accounts where is14Ver is false, accountId, rmTemplateId and wbxmlFile are discarded.
	 */
	public SendMailJob(Context context, String accountId, File rfc822File, String rmTemplateId, File wbxmlFile) {
		super(context);
		mInfo = new AccountInfo(context);
		mRFC822File = rfc822File;
		if (mInfo.is14Ver()) {
			mSendMail = makeSendMail(accountId, rfc822File, rmTemplateId);
			mWbxmlFile = wbxmlFile;
		} else {
			mSendMail = null;
			mWbxmlFile = null;
		}
	}

	/**
	 * rfc822file must be non-null because getAbsolutePath is called on it. The client id comes
	 * from AccountInfo.getUniqueId and the save flag from isSaveInSent.
	 */
	private SendMailElement makeSendMail(String accountId, File rfc822file, String rmTemplateId) {
		SendMailElement sm = new SendMailElement(
				ClientIdElement.createInstance(mInfo.getUniqueId()),
				SaveInSentItemsElement.createInstance(mInfo.isSaveInSent()),
				MIMEElement.createInstance(rfc822file.getAbsolutePath())/*file path, not the MIME content*/,
				AccountIdElement.createInstance(accountId),
				TemplateIDElement.createInstance(rmTemplateId));
		return sm;
	}
	
	@Override
	protected EASCommandBase makeupEASCommand(boolean alwaysTrustServer)
	throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Account.AccountNotReadyException, Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
		// The RFC822 file is checked only on the non-14 path. The 14 path checks mSendMail
		// instead, which already carries the file path.
		if (!mInfo.is14Ver() && mRFC822File == null)
			throw new IllegalArgumentException("RFC822File should not be NULL.");

			if (mInfo.is14Ver() && mSendMail == null)
				throw new IllegalArgumentException("SendMail should not be NULL.");
			
			Account account = Account.getDefault(mContext);
			// Both commands take the default account's properties with the same alwaysTrustServer
			// flag. The 2010 command additionally receives the prebuilt element and the WBXML
			// file.
			return mInfo.is14Ver() ?
					new CommandSendMail2010(mContext, account.getProperties(alwaysTrustServer),
						mSendMail, mRFC822File, mWbxmlFile) :
					new CommandSendMail(mContext, account.getProperties(alwaysTrustServer),
						mRFC822File, mInfo.isSaveInSent());
	}
	
	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
	throws EASResponseException {
		// The casts must match the branch: the wrong request or response class throws
		// ClassCastException before the asserts run.
		if (mInfo.is14Ver()) {
			RequestSendMail2010 requestSendMail = (RequestSendMail2010) request;
			ResponseSendMail2010 responseSendMail = (ResponseSendMail2010) response;			

			Assert.assertNotNull(requestSendMail);
			Assert.assertNotNull(responseSendMail);
		} else
			{
			RequestSendMail requestSendMail = (RequestSendMail) request;
			ResponseSendMail responseSendMail = (ResponseSendMail) response;			

			Assert.assertNotNull(requestSendMail);
			Assert.assertNotNull(responseSendMail);
		}
		
		// Returns 1 whenever the casts and asserts pass, without reading any status from the
		// response.
		return 1;
	}
	
}
