/*
 * Runs a global address list search for a query string and stores each hit as a row of the
 * SearchGAL content table. Each constructor calls delete on that table with no selection, before
 * the request runs. makeupEASCommand builds a Search command against the GAL store, with a picture
 * option only when one was asked for and AccountInfo.is14Ver() is true. handleResponse checks the
 * reply, turns each result into ContentValues through createGalContentValues, inserts them and
 * sends one change notification.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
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
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.NameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.PictureElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StoreElement;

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

public final class SearchGALJob extends CancelableJob {
    private static final String TAG = SearchGALJob.class.getSimpleName();
	final private AccountInfo mInfo;
	final private String mQuery;
	/**
	 * Null means the request carries no Options element at all.
	 */
	final private PictureElement mPicture;
	
    /**
     * Without picture arguments, no picture is ever requested.
     */
    SearchGALJob(Context context, String query) {
        super(context);
        this.mInfo = new AccountInfo(context);
        this.mQuery = query;
        this.mPicture = null;
        context.getContentResolver().delete(EmailProvider.SearchGAL.CONTENT_URI, null, null);
    }
    /**
     * maxSize and maxPictures pass straight to PictureElement.createInstance; they are ignored
     * when needPicture is false or the version check fails.
     */
    SearchGALJob(Context context, String query, boolean needPicture, int maxSize, int maxPictures) {
        super(context);
        this.mInfo = new AccountInfo(context);
        this.mQuery = query;
        this.mPicture = mInfo.is14Ver() ? makePicture(needPicture, maxSize, maxPictures) : null;
        
        context.getContentResolver().delete(EmailProvider.SearchGAL.CONTENT_URI, null, null);
    }
    private PictureElement makePicture(boolean needPicture, int maxSize, int maxPictures) {
    	PictureElement p = null;
    	if(needPicture){
    		p = PictureElement.createInstance(maxSize, maxPictures);
    	}
    	return p;
    }

    @Override
    protected EASCommandBase makeupEASCommand(boolean usingProxyServer) throws
    IllegalArgumentException, EASClientException, EASVersionException,
    PolicyException, MalformedURLException, ProtocolException,
    ClientProtocolException, HttpResponseException, SSLException,
    UnknownHostException, SocketException, SocketTimeoutException,
    InterruptedIOException, IOException,
    Account.AccountNotReadyException, Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
    	// A null query is rejected here rather than in the constructor, so the error surfaces only
    	// when the command is built.
    	if(this.mQuery == null){
    		throw new IllegalArgumentException("Query should not be NULL.");
    	}
    	
    	// Only the picture slot of OptionsElement is filled; the other three are passed as null.
    	OptionsElement opt = null;
    	if(this.mPicture != null){
    		opt = new OptionsElement(
    				null,
    				null,
    				null,
    				this.mPicture
    				);
    	}
    	SearchElement element = new SearchElement(
    			StoreElement.createInstance(
    					NameElement.GAL,
    					new QueryElement(this.mQuery),
    					opt)
    					);

        CommandSearch command = new CommandSearch(
                mContext,
                Account.getDefault(mContext).getProperties(usingProxyServer),
                element);
        return command;
    }

	/**
	 * Both the top-level status and the store's status must be present, but only the store status
	 * decides the outcome and is returned. On SUCCESS, each non-null result that yields at least
	 * one column is inserted as a new row.
	 */
	@Override
	protected int handleResponse(
			EASRequest request,
			EASResponse response) throws
	EASResponseException {

		final RequestSearch req = (RequestSearch)request;
		final ResponseSearch resp = (ResponseSearch)response;
		
		Assert.assertNotNull(req);
		Assert.assertNotNull(resp);
		
		if (resp.getTopElement() == null) {
			throw new EASResponseException("Empty Search response.");
		}
		
		StatusElement status = resp.getStatus();
		
		if (status == null) {
			throw new EASResponseException("Null Search status.");
		}
		
		if (resp.getStore() == null) {
			throw new EASResponseException("Null Search store.");
		}
		// From here on, status holds the store status in place of the top-level one.
		status = resp.getStore().mStatus;
		
		if (status == null) {
			throw new EASResponseException("Null Search status.");
		}

		if(status == StatusElement.SUCCESS){
			ResultElement[] results = resp.getResult();
			if(results != null){
				ResultElement result = null;
				ContentResolver resolver = mContext.getContentResolver();
				for(int i = 0; i < results.length; i++){
					result = results[i];
					if(result != null){
						ContentValues cv = this.createGalContentValues(result);
						if(cv != null && cv.size() > 0){
							resolver.insert(EmailProvider.SearchGAL.CONTENT_URI, cv);
						}
					}
				}
				// One notification covers all inserts. It is sent even when no row was inserted,
				// but not when the results array is null.
				resolver.notifyChange(EmailProvider.SearchGAL.CONTENT_URI, null);
			}
		}
		return status.enumValue();
	}
	/**
	 * Returns null when the result has no Properties or no GALProperties; otherwise it returns a
	 * ContentValues with one column per present field, which may be empty. The caller skips both
	 * cases. For example, a result carrying only a display name and an email address gives two
	 * columns, display_name and email_address.
	 */
	private ContentValues createGalContentValues(ResultElement result){
		Assert.assertNotNull(result);
		ContentValues cv = null;
		if(result.mProperties != null && result.mProperties.mGALProperties != null){
			cv = new ContentValues();
			if(result.mProperties.mGALProperties.mAlias != null){
				cv.put("alias", result.mProperties.mGALProperties.mAlias.value());
			}
			if(result.mProperties.mGALProperties.mCompany != null){
				cv.put("company", result.mProperties.mGALProperties.mCompany.value());
			}
			if(result.mProperties.mGALProperties.mDisplayName != null){
				cv.put("display_name", result.mProperties.mGALProperties.mDisplayName.value());
			}
			if(result.mProperties.mGALProperties.mEmailAddress != null){
				cv.put("email_address", result.mProperties.mGALProperties.mEmailAddress.value());
			}
			if(result.mProperties.mGALProperties.mFirstName != null){
				cv.put("first_name", result.mProperties.mGALProperties.mFirstName.value());
			}
			if(result.mProperties.mGALProperties.mHomePhone != null){
				cv.put("home_phone", result.mProperties.mGALProperties.mHomePhone.value());
			}
			if(result.mProperties.mGALProperties.mMobilePhone != null){
				cv.put("mobile_phone", result.mProperties.mGALProperties.mMobilePhone.value());
			}
			if(result.mProperties.mGALProperties.mLastName != null){
				cv.put("last_name", result.mProperties.mGALProperties.mLastName.value());
			}
			if(result.mProperties.mGALProperties.mOffice != null){
				cv.put("office", result.mProperties.mGALProperties.mOffice.value());
			}
			if(result.mProperties.mGALProperties.mPhone != null){
				cv.put("phone", result.mProperties.mGALProperties.mPhone.value());
			}
			if(result.mProperties.mGALProperties.mTitle != null){
				cv.put("title", result.mProperties.mGALProperties.mTitle.value());
			}
			// The picture column is written only when both the Picture element and its Data are
			// present.
			if(result.mProperties.mGALProperties.mPicture != null &&
					result.mProperties.mGALProperties.mPicture.mData != null){
				cv.put("picture", result.mProperties.mGALProperties.mPicture.mData.value());
			}
		}
		return cv;
		
	}
}
