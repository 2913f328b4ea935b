/*
 * Sends the acknowledging Provision request for a policy key, optionally confirming a remote wipe,
 * and returns an int code in the same scheme as ProvisionJob. run stores the key as policy_key and
 * wraps it with SUCCESS status in one WAP-provisioning policy. It then sends the command, with one
 * retry on failure. When a wipe was requested it starts account removal and returns -7. Otherwise
 * it stores the key from the response, clears temp_policy_key and returns 1. setAccount, if called
 * before run, picks the account; otherwise the default account is loaded.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseProvision;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandProvision;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PoliciesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.ProvisionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.RemoteWipeElement;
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

public class ProvisionSettingResponseJob {
    /** LOG TAG. */
    private static final String TAG = ProvisionSettingResponseJob.class.getSimpleName();
    protected static final int PROVISION_SETTING_RESPONSE = 0;
    /** ApplicationContext. */
    private final Context mContext;
    /**
     * Policy key element to acknowledge. When null, no policies are sent and
     * the stored policy key is cleared before the request.
     */
    private final PolicyKeyElement mPolicyKeyElement;
    /**
     * Remote wipe flag for client response. If set, a client response including
     * remote wipe "success" is issued to the EAS Server.
     */
    private final boolean mRemoteWipe;
    /**
     * Optional target account. When it is left null, run loads Account.getDefault and returns -102
     * if that account is not ready.
     */
    private Account mAccount;
    /** Constructor. */
    public ProvisionSettingResponseJob(final Context context,
            final String policyKey, final boolean remoteWipe) {
        mContext = context;
        // A null key is kept as null rather than wrapped, which later selects the request with a
        // null policies element.
        if (policyKey == null) {
            mPolicyKeyElement = null;
        } else {
            mPolicyKeyElement = PolicyKeyElement.createInstance(policyKey);
        }
        mRemoteWipe = remoteWipe;
        mAccount = null;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    int run() {
        int result = 1;

        Account account = mAccount;
        if (account == null) {
            try {
                account = Account.getDefault(mContext);
            } catch (Account.AccountNotReadyException e) {
                EasSettings.Eventlog.e(mContext, TAG, e.toString());
                return -102;
            }
        }

        try {
            PolicyElement[] policyElements = null;
            ProvisionElement provisionElement;
            final PolicyTypeElement policyType = PolicyTypeElement.WAP_PROVISIONING_SCHEMA;
            // This keyless placeholder is replaced when a key exists. With no key it is never
            // sent, because policiesElement stays null.
            policyElements = new PolicyElement[] {
                    new PolicyElement(
                            null,
                            policyType,
                            (PolicyKeyElement) null)
            };
            PoliciesElement policiesElement = null;
            final PolicyKeyElement policyKey = mPolicyKeyElement;
            if (policyKey == null) {
                account.setString("policy_key", null);
            } else {
                // The key is stored before sending, so policy_key holds it even if the request
                // fails.
                account.setString("policy_key", policyKey.value());
                policyElements[0] = new PolicyElement(PolicyElement.StatusElement.SUCCESS,
                        policyType, policyKey);
                policiesElement = new PoliciesElement(policyElements);
            }

            // With a remote wipe, the request also carries a RemoteWipe element with SUCCESS
            // status next to the policies element, which may be null.
            if (mRemoteWipe) {
                RemoteWipeElement rwElement = new RemoteWipeElement(
                        RemoteWipeElement.StatusElement.SUCCESS);
                provisionElement = new ProvisionElement(policiesElement,
                        rwElement);
            } else {
                provisionElement = new ProvisionElement(policiesElement);
            }

            // Create Command
            java.util.Properties cachedProperties = account.getProperties(false);
            final CommandProvision commandProvision = new CommandProvision(
                    mContext, cachedProperties, provisionElement);
            ResponseProvision responseProvision;
            try {
                responseProvision = commandProvision.sendCommand();
            } catch (Exception e) {
                java.util.Properties freshProperties = account.getProperties(true);
                CommandProvision commandProvision2 = new CommandProvision(
                        mContext, freshProperties, provisionElement);
                responseProvision = commandProvision2.sendCommand();
            }
            Assert.assertNotNull(responseProvision);

            // The wipe path starts the remove-account service and then throws ProvisionException,
            // so run returns -7 and the response policy is never read. policy_key keeps the value
            // stored before sending.
            if (mRemoteWipe) {
                SyncControllerService.start(mContext,
                        "com.rentebex.sonyericsson.mail.intent.action.REMOVE_ACCOUNT",
                        "ProvisionJob.run");
                throw new ProvisionException("Remote Wipe requested...");
            } else {

                // On the normal path the key from the response replaces the acknowledged one, or
                // clears it if absent, and temp_policy_key is cleared. The result stays at its
                // initial 1.
                policyElements = responseProvision.getPolicy();
                if ((policyElements == null) ||
                        (policyElements[0] == null)) {
                    throw new EASResponseException("Null Provision policy.");
                }
                final PolicyKeyElement policyKeyElement = policyElements[0].mPolicyKey;
                if (policyKeyElement == null) {
                    account.setString("policy_key", null);
                } else {
                    account.setString("policy_key", policyKeyElement.value());
                }
                account.setString("temp_policy_key", null);
            }
        } catch (HttpResponseException e) {
            // Unlike ProvisionJob, no redirect host is saved here.
            result = e.getStatusCode();
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (IllegalStateException e) {
            result = 0;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketException e) {
            // closed
            result = -1;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketTimeoutException e) {
            // timeout
            result = -2;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (InterruptedIOException e) {
            result = -12;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (UnknownHostException e) {
            result = -3;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SSLException e) {
            result = -4;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASVersionException e) {
            result = -5;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASResponseException e) {
            // Every response error gives -6 here; there is no special case for error code 177.
            result = -6;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (ProvisionException e) {
            result = -7;
            // Raised by the wipe path above, and logged as a warning rather than an error.
            EasSettings.Eventlog.w(mContext, TAG, e.toString());
        } catch (PolicyException e) {
            result = -8;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (MalformedURLException e) {
            result = -13;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (ProtocolException e) {
            result = -14;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (ClientProtocolException e) {
            result = -15;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (IOException e) {
            result = -16;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASClientException e) {
            result = -999;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        return result;
    }
}
