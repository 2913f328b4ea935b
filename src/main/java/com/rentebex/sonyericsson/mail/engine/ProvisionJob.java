/*
 * Runs the first round of an EAS Provision exchange for the default account and turns every
 * outcome into an int result code. run sends a Provision request holding one WAP-provisioning
 * policy and no policy key, retrying once on any send failure, then reads the returned policy.
 * With a NO_POLICY status it returns 1. Otherwise savePolicies writes the sync limits into the
 * account and the password requirements are checked through WrapProvisionSettings.
 * ProvisionSettingResponseJob, given the same account and the returned key, then sends the
 * acknowledgement and supplies the result. setCurrentCreateAccount must be called before run for
 * its flag to take effect.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseProvision;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandProvision;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.DataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.EASProvisionDocElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PoliciesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.PolicyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.ProvisionElement;
import com.rentebex.sonyericsson.mail.engine.provision.WrapProvisionSettings;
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
 * Holds only the context and the create-account flag, and each run call loads the default account
 * again, so one instance can run more than once.
 */
public final class ProvisionJob {
    /** LOG TAG. */
    private static final String TAG = ProvisionJob.class.getSimpleName();

    /** ApplicationContext. */
    private final Context mContext;

    /** True while an account is being created; suppresses the provision notification. */
    private boolean mCurrentCreateAccount;

    /** Constructor. */
    public ProvisionJob(final Context context) {
        mContext = context;
        mCurrentCreateAccount = false;
    }

    /**
     * One-way switch with no reset. After this call, every later run skips the notification on a
     * -17 result and builds WrapProvisionSettings with true.
     */
    public void setCurrentCreateAccount() {
        mCurrentCreateAccount = true;
    }
    /**
     * Save the provisioning settings into the account.
     *
     * @param data {@link DataElement}
     * @return true if the policies have been saved
     */
    private boolean savePolicies(
            final Account account, final DataElement data) {

        // Returns true whenever the data and its EAS provision doc are present, even if none of
        // the fields below is set. Integer.parseInt throws NumberFormatException on a non-numeric
        // value, which run's catch clauses turn into -6.
        boolean result = false;
        if (data != null) {
            final EASProvisionDocElement easProvision = data.mEASProvisionDoc;
            if (easProvision != null) {
                result = true;

                // Flag-like fields are stored straight from intValue(). The size and age fields
                // arrive as strings and go through Integer.parseInt.
                if (easProvision.mAttachmentsEnabled != null) {
                    account.setInt(
                            "attachments_enabled",
                            easProvision.mAttachmentsEnabled.intValue());
                }

                if (easProvision.mMaxAttachmentSize != null) {
                    // A NumberFormatException from any parse leaves savePolicies at once, so
                    // fields further down stay unwritten while earlier ones are already in the
                    // account.
                    account.setInt(
                            "max_attachment_size",
                            Integer.parseInt(easProvision.mMaxAttachmentSize.value()));
                }

                if (easProvision.mRequireManualSyncWhenRoaming != null) {
                    account.setInt(
                            "require_manual_sync_when_roaming",
                            easProvision.mRequireManualSyncWhenRoaming.intValue());
                }

                if (easProvision.mMaxCalendarAgeFilter != null) {
                    account.setInt(
                            "max_calendar_age_filter",
                            Integer.parseInt(easProvision.mMaxCalendarAgeFilter.value()));
                }

                if (easProvision.mMaxEmailAgeFilter != null) {
                    final int maxEmailAgeFilter = Integer.parseInt(easProvision.mMaxEmailAgeFilter.value());
                    account.setInt(
                            "max_email_age_filter",
                            maxEmailAgeFilter);
                    try {
                        // Utils.setToUseExactEmailAge compares the current sync filter with the
                        // new limit. Any exception here is printed and ignored, including a
                        // NullPointerException when getAsInteger returns null and is unboxed, so
                        // the limit stored above still stands.
                        int currentAgeFilter = EasSettings.SyncSettings.fetchInfo(mContext.getContentResolver(),
                                new String[] {
                                        "filter"
                                },
                                2).getAsInteger("filter");
                        Utils.setToUseExactEmailAge(mContext, currentAgeFilter, maxEmailAgeFilter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (easProvision.mAllowHTMLEmail != null) {
                    account.setInt(
                            "allow_html_email",
                            easProvision.mAllowHTMLEmail.intValue());
                }

                if (easProvision.mMaxEmailBodyTruncationSize != null) {
                    int size = Integer.parseInt(easProvision.mMaxEmailBodyTruncationSize.value());
                    // Only positive values are scaled, e.g. 100 becomes 102400. Inputs above
                    // 2097151 overflow int in the multiply.
                    if (size > 0) {
                        size = size * 1024;
                    }
                    account.setInt(
                            "max_email_body_truncation_size",
                            size);
                    try {
                        // The scaled size, not the raw value, is passed on, and a failure here is
                        // swallowed like the age-filter update.
                        int currentTruncationSize = EasSettings.SyncSettings.getTruncation(mContext,
                                2);
                        Utils.setToUseExactEmailTruncateSize(mContext, currentTruncationSize, size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // As with the plain body size, only positive values are multiplied. So 0 stays 0
                // and -1 stays -1.
                if (easProvision.mMaxEmailHTMLBodyTruncationSize != null) {
                    int htmlSize = Integer.parseInt(easProvision.mMaxEmailHTMLBodyTruncationSize.value());
                    if (htmlSize > 0) {
                        htmlSize = htmlSize * 1024;
                    }
                    account.setInt(
                            "max_email_html_body_truncation_size",
                            htmlSize);
                }
            }
        }
        return result;
    }

    /**
     * Returns 1 when the server has no policy and the acknowledgement job's result on the normal
     * path. Other results are -17 when the device password falls short, -102 without a default
     * account, an HTTP status code, or a negative code from the catch clauses below.
     */
    int run() {
        int result;
        Account account;
        try {
            account = Account.getDefault(mContext);
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -102;
        }

        try {
            ProvisionElement provisionElement;

            final PolicyTypeElement policyType = PolicyTypeElement.WAP_PROVISIONING_SCHEMA;
            final PolicyElement[] policyElementsReq = new PolicyElement[] {
                new PolicyElement(
                        null,
                        policyType,
                        (PolicyKeyElement) null)
            };

            final PoliciesElement policiesElementReq = new PoliciesElement(policyElementsReq);
            provisionElement = new ProvisionElement(policiesElementReq, null);
            String policyKeyWhichDeviceHas = null;
            // policyKeyWhichDeviceHas is always null here, so the stored policy_key is cleared
            // before the keyless first request. It stays cleared if anything later fails.
            account.setString("policy_key", policyKeyWhichDeviceHas);

            // Create Command
            final CommandProvision commandProvision = new CommandProvision(
                    mContext, account.getProperties(false), provisionElement);
            ResponseProvision responseProvision;
            try {
                // The first send uses getProperties(false). Any failure leads to exactly one retry
                // built from getProperties(true), and an exception from that retry goes to the
                // outer catch clauses.
                responseProvision = commandProvision.sendCommand();
            } catch (HttpResponseException e) {
                // For a 451 that is a RedirectException with a non-empty redirect string, the host
                // is replaced before the retry command is built.
                if ((e.getStatusCode() == 451) && (e instanceof Exceptions.RedirectException)) {
                    final Exceptions.RedirectException ree = (Exceptions.RedirectException) e;
                    final String redirectString = ree.getRedirectString();
                    if (!TextUtils.isEmpty(redirectString)) {
                        account.setString("host", redirectString);
                    }
                }
                CommandProvision commandProvision2 = new CommandProvision(
                        mContext, account.getProperties(true), provisionElement);
                responseProvision = commandProvision2.sendCommand();
            } catch (Exception e) {
                CommandProvision commandProvision2 = new CommandProvision(
                        mContext, account.getProperties(true), provisionElement);
                responseProvision = commandProvision2.sendCommand();
            }
            // A null response fails the junit assertion with AssertionFailedError, an Error that
            // none of the catch clauses below handles.
            Assert.assertNotNull(responseProvision);

            ProvisionElement provisionTopElement = responseProvision.getTopElement();
            if (provisionTopElement != null) {
                PolicyElement[] policy = responseProvision.getPolicy();
                // A missing policy is reported with the top element's status when one is present.
                // Both forms end in the EASResponseException catch below.
                if (policy == null || policy[0] == null) {
                    if (provisionTopElement.mStatus != null) {
                        throw new EASResponseException("Null Provision policy.",
                                provisionTopElement.mStatus.enumValue());
                    } else {
                        throw new EASResponseException("Null Provision policy.");
                    }
                }

                // A NO_POLICY status gives 1 at once: nothing is saved, no password check runs and
                // no acknowledgement is sent.
                if (policy[0].mStatus != null
                        && PolicyElement.StatusElement.NO_POLICY.equals(policy[0].mStatus)) {
                    result = 1;
                } else {

                    // Policy fields are written before the password check, so they stay in the
                    // account even when run returns -17.
                    savePolicies(account, policy[0].mData);
                    final boolean remoteWipe = responseProvision.isRemoteWipeRequested();
                    // PW check start
                    final boolean isDevicePasswordEnabled = responseProvision.isDevicePasswordEnabled();
                    final int maxInactivityTimeDeviceLock = responseProvision.getMaxInactivityTimeDeviceLock();
                    final boolean isAllowCamera = responseProvision.isAllowCamera();

                    WrapProvisionSettings wpProvisionSettings;
                    wpProvisionSettings = new WrapProvisionSettings(
                            mContext, mCurrentCreateAccount);
                    wpProvisionSettings.setProvisionPasswordUse(isDevicePasswordEnabled);
                    wpProvisionSettings.setMaxInactivityTimeDeviceLock(maxInactivityTimeDeviceLock);
                    wpProvisionSettings.setAllwCamera(isAllowCamera);

                    PolicyKeyElement policyKeyElement = policy[0].mPolicyKey;
                    String policyKey = null;
                    // A missing key leaves policyKey null. The acknowledgement job then clears
                    // policy_key and builds its request with no policies.
                    if (policyKeyElement != null) {
                        policyKey = policyKeyElement.value();
                    }
                    // The detailed password rules are gathered only when a password is required
                    // and no remote wipe is requested. With a wipe, control goes straight to the
                    // acknowledgement job, which starts account removal.
                    if (!remoteWipe && isDevicePasswordEnabled) {
                        final boolean allowSimpleDevicePassword =
                                responseProvision.allowSimpleDevicePassword();
                        final boolean requireAlphanumericDevicePassword =
                                responseProvision.isAlphanumericDevicePasswordRequired();
                        final int devicePasswordExpiration =
                                responseProvision.getDevicePasswordExpiration();
                        final int maxDevicePasswordFailedAttempts =
                                responseProvision.getMaxDevicePasswordFailedAttempts();
                        final int minDevicePasswordComplexCharacters =
                                responseProvision.getMinDevicePasswordComplexCharacters();
                        final int minDevicePasswordLength =
                                responseProvision.getMinDevicePasswordLength();
                        final boolean requireDeviceEncryption =
                                responseProvision.isRequireDeviceEncryption();
                        final boolean requireStorageCardEncryption =
                                responseProvision.isRequireStorageCardEncryption();
                        final boolean passwordRecoveryEnabled =
                                responseProvision.isPasswordRecoveryEnabled();
                        final int passwordHistoryLength =
                                responseProvision.getPasswordHistoryLength();
                        // PW container set
                        wpProvisionSettings.setProvisionPassword(
                                allowSimpleDevicePassword,
                                requireAlphanumericDevicePassword,
                                devicePasswordExpiration,
                                maxDevicePasswordFailedAttempts,
                                minDevicePasswordComplexCharacters,
                                minDevicePasswordLength,
                                requireDeviceEncryption,
                                requireStorageCardEncryption,
                                passwordRecoveryEnabled,
                                passwordHistoryLength);
                        // When the device password falls short, the account is locked with the
                        // received key and run returns -17 without acknowledging. The notification
                        // is skipped during account creation.
                        if (!wpProvisionSettings.isPasswordSufficient()) {
                            account.setPasswordLock(mContext, policyKey);
                            if (!mCurrentCreateAccount) {
                                Utils.notifyProvisionMessage(mContext);
                            }
                            return -17;
                        }
                    }
                    // PW check end
                    final ProvisionSettingResponseJob job = new ProvisionSettingResponseJob(
                            mContext, policyKey, remoteWipe);
                    // Passing the account lets the job reuse it instead of loading the default
                    // again, so both jobs write to the same object.
                    job.setAccount(account);
                    result = job.run();
                }
            } else {
                throw new EASResponseException("Empty Provision response.");
            }
        } catch (HttpResponseException e) {
            // The HTTP status itself becomes the result, e.g. a 403 from a retried send returns
            // 403. Failures of the first send never get here, since the inner try handles them.
            result = e.getStatusCode();
            // The redirect host is stored here as well, so a 451 redirect on the retry still
            // updates the host for the next run.
            if ((result == 451) && (e instanceof Exceptions.RedirectException)) {
                final Exceptions.RedirectException ree = (Exceptions.RedirectException) e;
                final String redirectString = ree.getRedirectString();
                if (!TextUtils.isEmpty(redirectString)) {
                    account.setString("host", redirectString);
                }
            }
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (IllegalStateException e) {
            result = 0;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketException e) {
            result = -1;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketTimeoutException e) {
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

            // Only error code 177 maps to -107. Every other response error, including the
            // null-policy and empty-response cases above, gives -6.
            if (e.getErrorCode() == 177) {
                result = -107;
            } else {
                result = -6;
            }
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (NumberFormatException e) {
            // Comes from Integer.parseInt in savePolicies and shares -6 with malformed responses.
            result = -6;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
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
            // The order of the catch clauses matters. SocketTimeoutException extends
            // InterruptedIOException. HttpResponseException, UnknownHostException, SSLException,
            // MalformedURLException, ProtocolException and ClientProtocolException are all
            // IOExceptions, so each sits before this clause to keep its own code.
            result = -16;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASClientException e) {
            result = -999;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        return result;
    }
}
