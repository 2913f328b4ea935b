/*
 * Builds an EAS Search request against the document library that looks up one link value, and
 * records what the server returns about it for a local item. makeupEASCommand checks the value and
 * assembles the query, adding range and credentials only when a positive range was given.
 * handleResponse validates the reply, reads the properties of the first result, and writes them
 * through EasSettings.UNCManager keyed by mItemId. setUserData has to be called before the command
 * is built for the credentials to be included.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.EqualToElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.NameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.PasswordElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.UserNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.ValueElement;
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

public final class SearchUNCJob extends CancelableJob {
	private static final String TAG = SearchUNCJob.class.getSimpleName();
	/**
	 * Value matched by the query; it must be non-null by the time the command is built.
	 */
	private String mValue;
	/**
	 * Only a value above zero adds an Options element. With zero or a negative value no options
	 * are sent, so the user name and password are dropped as well.
	 */
	private int mRange;
	/**
	 * Key passed to UNCManager when a result is stored.
	 */
	private long mItemId;
	private String mUserName;
	private String mPassword;
	
	SearchUNCJob(Context context, long itemId, String value, int range) {
		super(context);
		mValue = value;
		mRange = range;
		// Credentials start as null and stay that way unless setUserData is called.
		mUserName = null;
		mPassword = null;
		mItemId = itemId;
	}

	/**
	 * Stores the credentials that makeupEASCommand reads later, so it only takes effect if it is
	 * called before the command is built.
	 */
	public void setUserData(String username, String password) {
		this.mUserName = username;
		this.mPassword = password;
	}
	
	@Override
	protected EASCommandBase makeupEASCommand(boolean alwaysTrustServer)
	throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Account.AccountNotReadyException, Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
		OptionsElement opt = null;
		
		// The null value is rejected before any request element is created.
		if (mValue == null)
			throw new IllegalArgumentException("Value should not be NULL.");
		
		// For example, range 10 gives RangeElement(0, 10) together with the user name and password
		// elements. With range 0, opt stays null and the store carries no options.
		if (mRange > 0)
			opt = new OptionsElement(
					RangeElement.createInstance(0, mRange),
					UserNameElement.createInstance(mUserName), 
					PasswordElement.createInstance(mPassword));

		// The query has one EqualTo condition pairing an empty LinkId element with mValue; every
		// other query slot is null.
		SearchElement search = new SearchElement(
				StoreElement.createInstance(
						NameElement.DOCUMENT_LIBRARY,
						new QueryElement(null, null, null, null, null,
								new EqualToElement(
										new LinkIdElement(""),
										new ValueElement(mValue)),
										null, null), opt));

		// Account.getDefault can throw AccountNotReadyException, which is declared and left to the
		// caller.
		CommandSearch command = new CommandSearch(mContext,
				Account.getDefault(mContext).getProperties(alwaysTrustServer),
				search);

		return command;
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {
		int		isfolder = 0;
		RequestSearch   requestSearch = (RequestSearch) request;
		ResponseSearch	responseSearch = (ResponseSearch) response;

		Assert.assertNotNull(requestSearch);
		Assert.assertNotNull(responseSearch);
		
		// A response with no top element is treated as a protocol error, not as an empty result.
		if (responseSearch.getTopElement() == null)
			throw new EASResponseException("Empty Search response.");
		
		StatusElement status = responseSearch.getStatus();
		if (status == null)
			throw new EASResponseException("Null Search status.");
		
		// The top-level status only has to be present; the value acted on and returned is the
		// store's own status, or the top-level status when the response has no store.
		if (responseSearch.getStore() == null)
			return status.enumValue();
		status = responseSearch.getStore().mStatus;
		if (status == null)
			throw new EASResponseException("Null Search status.");
		
		// Local data is written only when the store reports success and at least one result is
		// present.
		if (status == StatusElement.SUCCESS) {
			ResultElement[] results = responseSearch.getResult();
			if (results != null && results.length > 0) {
				String type = null;
				String createTimeStr = null;
				String modifyTimeStr = null;
				long size = 0;
				// Only the first result is used; any further results are ignored.
				ResultElement result = results[0];
				// The value 1 marks a folder and 0 a file, as the branches below rely on.
				isfolder = result.mProperties.mDocLibProperties.mIsFolder.intValue();
				// Files get a content type and a size parsed from the content length.
				// Long.parseLong throws NumberFormatException on text that is not a number.
				// Folders keep type null and size 0.
				if (isfolder == 0) {
					type = result.mProperties.mDocLibProperties.mContentType.value();
					size = Long.parseLong(result.mProperties.mDocLibProperties.mContentLength.value());
				}
				createTimeStr = result.mProperties.mDocLibProperties.mCreationDate.value();
				modifyTimeStr = result.mProperties.mDocLibProperties.mLastModifiedDate.value();
				// Runs for both files and folders, so a folder is stored with a null type and zero
				// size.
				EasSettings.UNCManager.updateSearchUNCfile(mContext, mItemId, isfolder, type, size, createTimeStr, modifyTimeStr);
		
				// a folder result is reported as status 4 instead of the search status
				if (isfolder == 1)
					return 4;
			}
		}
		
		// A non-success store status, or success with no results, is returned as the status enum
		// value unchanged.
		return status.enumValue();
	}
}
