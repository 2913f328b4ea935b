/*
 * Asks the EAS server to resolve a list of email addresses and collects one result per address,
 * with certificates and, if requested, free/busy availability. The constructor turns each address
 * into a To element and fixes the request options. makeupEASCommand wraps these in a
 * ResolveRecipients command for the default account. handleResponse turns the reply into
 * ResolveRecipients, Recipient and Certificate objects and appends them to a list that
 * getAddressCheckResult exposes. The nested classes copy values out of protocol elements through
 * the static helpers, so callers never touch the element tree.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestResolveRecipients;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseResolveRecipients;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandResolveRecipients;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.AvailabilityElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.CertificateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.CertificateRetrievalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.CertificatesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.MaxAmbiguousRecipientsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.MaxCertificatesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.MiniCertificateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.RecipientElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ToElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class ResolveRecipientJob extends CancelableJob{
	/**
	 * Flat copy of one CertificatesElement. The counts and status fall back to 0 when their
	 * elements are absent. The two lists stay empty rather than null when the reply carries no
	 * full or mini certificates.
	 */
	public static class Certificate{
		public int certificateCount;
		public int recipientCount;
		public int status;
		public ArrayList<String> certificate = new ArrayList<String>();
		public ArrayList<String> miniCertificate = new ArrayList<String>();
		
		public Certificate(CertificatesElement src){
			this.certificateCount = integerElementValueOf(src.mCertificateCount);
			this.recipientCount = integerElementValueOf(src.mRecipientCount);
			this.status = enumElementValueOf(src.mStatus);
			
			if(src.mCertificate != null){
				for(CertificateElement e : src.mCertificate){
					certificate.add(stringElementValueOf(e));
				}
			}
			if(src.mMiniCertificate != null){
				for(MiniCertificateElement e : src.mMiniCertificate){
					miniCertificate.add(stringElementValueOf(e));
				}
			}
		}
		
		public int getStatus(){
			return status;
		}
	};
	/**
	 * Flat copy of one resolved recipient. A missing address or display name becomes an empty
	 * string. When Availability or its parts are missing, availabilityStatus stays 0 and
	 * mergedFreeBusy stays null, so callers must null-check the free/busy string. type is not set
	 * here and keeps its default of 0.
	 */
	public static class Recipient{
		public String emailAddress;
		public String displayName;
		public ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		
		public int availabilityStatus;
		public String mergedFreeBusy;
		public int type;
		
		public Recipient(RecipientElement src){
			this.emailAddress = stringElementValueOf(src.mEmailAddress);
			this.displayName = stringElementValueOf(src.mDisplayName);
			if(src.mCertificates != null){
				for(CertificatesElement e : src.mCertificates){
					certificates.add(new Certificate(e));
				}
			}
			AvailabilityElement availability = src.mAvailability;
			if(availability != null){
				if(availability.mStatus != null){
					this.availabilityStatus = availability.mStatus.enumValue();
				}
				if(availability.mMergedFreeBusy != null){
					this.mergedFreeBusy = availability.mMergedFreeBusy.value();
				}
			}
		}
		
		public ArrayList<Certificate> getCertificates(){
			return certificates;
		}
	};
	/**
	 * Result for one To address of the request. handleResponse always sets status, and it replaces
	 * a missing To with an empty string. It fills recipients and recipientCount only when that
	 * entry's own status is SUCCESS.
	 */
	public static class ResolveRecipients{
		public ArrayList<Recipient> recipients = new ArrayList<Recipient>();
		public int status = 0;
		public String to = null;
		public int recipientCount = 0;
		
		public int getStatus(){
			return this.status;
		}
		public String getToAddress(){
			return to;
		}
		public ArrayList<Recipient> getRecipient(){
			return this.recipients;
		}
	};
	
	
	private static final String TAG = "ResolveRecipientJob";
    private ArrayList<ToElement> mToElements = new ArrayList<ToElement>();
	final private CertificateRetrievalElement certificateRetrieval;
	final private int maxAmbiguousRecipient;
	final private int maxCertificate;
	/**
	 * Created once in the constructor and never cleared here, so each handled response appends to
	 * the same list.
	 */
	final private ArrayList<ResolveRecipients> mResolveRecipients;
	final private String mStartTime;
	final private String mEndTime;
    /**
     * Delegates with no time window, so the request never asks for availability.
     */
    public ResolveRecipientJob(Context context, ArrayList<String> mailAddresses) {
        this(context, mailAddresses, null, null);
    }
    /**
     * Builds one To element per address, in list order. MaxCertificates equals the number of
     * addresses: three addresses send a limit of 3, and an empty list sends no To elements and a
     * limit of 0. The time window is kept only when AccountInfo.is14Ver() is true. Otherwise both
     * ends are null, which makes makeupEASCommand leave out the Availability option.
     */
    public ResolveRecipientJob(Context context, ArrayList<String> mailAddresses, String startTime, String endTime) {
        super(context);
        for(int i = 0; i < mailAddresses.size(); i++){
        	mToElements.add(new ToElement(mailAddresses.get(i)));
        }
        this.certificateRetrieval = CertificateRetrievalElement.X509_CERTIFICATE;
        this.maxAmbiguousRecipient = 0;
        this.maxCertificate = mailAddresses.size();
        this.mResolveRecipients = new ArrayList<ResolveRecipients>();
        if(new AccountInfo(context).is14Ver()){
        	this.mStartTime = startTime;
        	this.mEndTime = endTime;
        }
        else{
        	this.mStartTime = null;
        	this.mEndTime = null;
        	
        }
    }
    /**
     * These null-tolerant readers serve the nested classes: an absent element yields 0 for
     * enumerations and integers, and an empty string for strings.
     */
    static private int enumElementValueOf(EnumerationElement e){
    	return e != null ? e.enumValue() : 0;
    }

    static private String stringElementValueOf(StringElement e){
    	return e != null ? e.value() : "";
    }
    
    static private int integerElementValueOf(IntegerElement e){
    	return e != null ? Integer.valueOf(e.value()) : 0;
    }
    /**
     * Returns the live list, not a copy. It stays empty until handleResponse has run with a
     * SUCCESS top-level status.
     */
    public ArrayList<ResolveRecipients> getAddressCheckResult(){
    	return this.mResolveRecipients;
    }
    /**
     * Availability is requested only when both start and end times are set. If either is null, for
     * example through the two-argument constructor, the three-argument OptionsElement is used. The
     * command carries the To elements in the order the addresses were given, plus the default
     * account's properties for the chosen proxy setting.
     */
    @Override
    protected EASCommandBase makeupEASCommand(boolean usingProxyServer) throws
    IllegalArgumentException, EASClientException, EASVersionException,
    PolicyException, MalformedURLException, ProtocolException,
    ClientProtocolException, HttpResponseException, SSLException,
    UnknownHostException, SocketException, SocketTimeoutException,
    InterruptedIOException, IOException,
    Account.AccountNotReadyException, Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
        ResolveRecipientsElement topElement;
        OptionsElement optElement;
        
        if(!(this.mStartTime == null || this.mEndTime == null)){
            AvailabilityElement availabilityElement =
            	AvailabilityElement.createInstance(this.mStartTime, this.mEndTime);
        	
            optElement =
            new OptionsElement(this.certificateRetrieval,
            		new MaxCertificatesElement(this.maxCertificate),
            		new MaxAmbiguousRecipientsElement(this.maxAmbiguousRecipient),
            		availabilityElement,
            		null);
        }
        else{
            optElement =
            new OptionsElement(this.certificateRetrieval,
            		new MaxCertificatesElement(this.maxCertificate),
            		new MaxAmbiguousRecipientsElement(this.maxAmbiguousRecipient));
        	
        }
    	
    	topElement = new ResolveRecipientsElement(
    			mToElements.toArray(new ToElement[0]),
    			optElement);

        CommandResolveRecipients command = new CommandResolveRecipients(
                mContext,
                Account.getDefault(mContext).getProperties(usingProxyServer),
                topElement);
        
        return command;
    }


	/**
	 * Throws EASResponseException when the reply has no top element or no status. On a top-level
	 * SUCCESS, each Response entry that has a status becomes one ResolveRecipients, and entries
	 * without a status are dropped. Any other top-level status is logged and nothing is added.
	 * Whenever the method does not throw, it returns the top-level status value.
	 */
	@Override
	protected int handleResponse(
			EASRequest request,
			EASResponse response) throws
	EASResponseException,
	Exceptions.StorageNotReadyException,
	Exceptions.StorageLowException,
	EASClientException {
		final RequestResolveRecipients req = (RequestResolveRecipients)request;
		final ResponseResolveRecipients resp = (ResponseResolveRecipients)response;
		
		Assert.assertNotNull(req);
		Assert.assertNotNull(resp);
		
		if (resp.getTopElement() == null) {
			throw new EASResponseException("Empty Resolve response.");
		}
		
		StatusElement status = resp.getStatus();
		
		if (status == null) {
			throw new EASResponseException("Null Settings status.");
		}
		
		if(status == StatusElement.SUCCESS){
			ResolveRecipientsElement responses = resp.getTopElement();
			
			if(responses.mResponse != null){
				for(ResponseElement rs : responses.mResponse){
					if(rs.mStatus != null){
						ResolveRecipients rec = new ResolveRecipients();
						rec.status = rs.mStatus.enumValue();
						rec.to = rs.mTo != null ? rs.mTo.value() : "";
						// Recipient data is read only from successful entries, and a missing
						// RecipientCount counts as 0. An entry that failed is still stored with
						// just its status and address.
						if(rs.mStatus == StatusElement.SUCCESS){
							rec.recipientCount = rs.mRecipientCount != null ?
									Integer.valueOf(rs.mRecipientCount.value()) : 0;
							if(rs.mRecipient != null){
								for(RecipientElement rp : rs.mRecipient){
									rec.recipients.add(new Recipient(rp));
								}
							}
						}
						this.mResolveRecipients.add(rec);
					}
				}
			}
			
			
		}
		else{
			EasSettings.Eventlog.e(mContext, TAG, "ResolveRecipient failed... " + status);
		}
		return status.enumValue();

	}
}
