/*
 * Builds a validate-certificate request from two optional arrays of certificate strings and a
 * CRL-check flag, then reads the server's reply. makeupEASCommand turns line-broken certificate
 * text into single-line certificate elements and wraps them, together with the flag, in a command
 * that uses the default account's properties. handleResponse casts the request and response to
 * their ValidateCert types, rejects a reply without a top element or status, and returns the
 * status as an int. On success it also appends the per-certificate status codes to mCerts, which
 * keeps them across calls.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestValidateCert;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseValidateCert;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandValidateCert;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.CertificateChainElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.CertificateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.CertificateStatusEelement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.CertificatesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.CheckCRLElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.ValidateCertElement;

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

public class ValidateCertJob extends CancelableJob {
    private static final String TAG = "ValidateCertJob";
    /**
     * CA chain certificates as text; when null, no chain element is put in the request.
     */
    private String[] mCertificateChain;
    /**
     * Certificates to be validated; when null, the certificates element is left out.
     */
    private String[] mCertificates;
    /**
     * Either 0 or 1, as the constructor's assertion requires; sent as the CheckCRL value.
     */
    private int mCheckCrl;

    /**
     * Status codes of the first certificate entry of each successful response, in reply order;
     * nothing here clears it, so repeated responses keep appending.
     */
    ArrayList<Integer> mCerts;
    
    
    /**
     * The arrays are kept by reference, so later changes by the caller show up when the command is
     * built; any checkCrl other than 0 or 1 fails the junit assertion.
     */
    public ValidateCertJob(final Context context,final String[] cacert,final String[] cert,final int checkCrl) {
        super(context);
        Assert.assertTrue(checkCrl == 0 || checkCrl == 1);
        
        mCheckCrl = checkCrl;
        
        mCertificateChain = cacert;
        mCertificates = cert;
        
        mCerts = new ArrayList<Integer>();
    }

    @Override
    protected EASCommandBase makeupEASCommand(final boolean useProxy)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Account.AccountNotReadyException,
            Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
        CertificateChainElement certChain = null;
        CertificatesElement certs = null;
        
        {
            ArrayList<CertificateElement> list = new ArrayList<CertificateElement>();
            if (mCertificateChain != null) {
                for (String cert :  mCertificateChain) {
                    // Removing CR/LF and trimming joins multi-line certificate text into one
                    // string, e.g. "MIIB\r\nQUJD\n" becomes "MIIBQUJD".
                    String cert_str = cert.replaceAll("[\\r\\n]","").trim();
                    list.add(new CertificateElement(cert_str));
                }
                // An empty array still yields a chain element with no certificates, while a null
                // array leaves certChain null.
                certChain 
                    = new CertificateChainElement(list.toArray(new CertificateElement[list.size()]));
            }
        }
        {
            ArrayList<CertificateElement> list = new ArrayList<CertificateElement>();
            if (mCertificates != null) {
                for (String cert :  mCertificates) {
                    String cert_str = cert.replaceAll("[\\r\\n]","").trim();
                    list.add(new CertificateElement(cert_str));
                }

                certs 
                    = new CertificatesElement(list.toArray(new CertificateElement[list.size()]));
            }
        }
        
        CheckCRLElement crl = new  CheckCRLElement(mCheckCrl);
        
        ValidateCertElement validates 
            = new ValidateCertElement(certChain,certs,crl);

        // useProxy is passed straight to the default account's properties, so the same job can
        // build either variant of the command.
        CommandValidateCert command 
        = new CommandValidateCert(mContext,Account.getDefault(mContext).getProperties(useProxy),validates);
        
        return command;
    }

    @Override
    protected int handleResponse(final EASRequest request,
            final EASResponse response) throws EASResponseException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        
        // The casts require the request and response produced for CommandValidateCert; any other
        // type throws ClassCastException before the null checks.
        RequestValidateCert requestValidateCert = (RequestValidateCert) request;
        ResponseValidateCert responseValidateCert = (ResponseValidateCert) response;

        Assert.assertNotNull(requestValidateCert);
        Assert.assertNotNull(responseValidateCert);

        if (responseValidateCert.getTopElement() == null) {
            throw new EASResponseException("Empty Settings response.");
        }
            StatusElement status = responseValidateCert.getStatus();
            if (status == null) {
                throw new EASResponseException("Null Settings status.");
            }
            
            // Only a SUCCESS status fills mCerts, and only from cses[0]; further entries are
            // ignored and an empty array leaves mCerts unchanged.
            if (status == StatusElement.SUCCESS) {
                CertificateStatusEelement[] cses =  responseValidateCert.getCertificate();
                CertificateStatusEelement cse = null;
                if (cses.length > 0) {
                    cse = cses[0];
                   
                    for (StatusElement s : cse.mStatus) {
                        mCerts.add(s.enumValue());
                    }
                }
            }
            
            // The raw status value is returned for success and failure alike, so the caller tells
            // them apart by the number.
            return status.enumValue();
    }
}
