/*
 * Checks an account's settings and fills in server details. run reads credentials, host and flags
 * from mAccountInfo. When no host is given, it runs autodiscovery against candidate hosts while a
 * connectivity receiver aborts the current autodiscover command if the network drops. It then
 * builds an options command, retrying through a proxy or a 451 redirect address, and writes host,
 * SSL, certificate, version and server-capability values back into mAccountInfo. Every checked
 * failure is turned into an int code, and 1 means success. The receiver and the autodiscover loop
 * share mCommandAutodiscover, and the receiver is registered only while autodiscovery runs.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.EAS;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseAutodiscover;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandAutodiscover;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandOptions;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.AcceptableResponseSchemaElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.EmailAddressElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.RequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.ServerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.TypeElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;

public final class VerifyAccountJob {
	private final Context mContext;
	/**
	 * Aborts the autodiscover command in progress when a connectivity broadcast reports no
	 * connected network; run registers it just before tryAutodiscover and unregisters it just
	 * after.
	 */
	private final BroadcastReceiver mReceiver;
	/**
	 * Replaced for every autodiscover attempt (each host, direct and proxy), so an abort from
	 * mReceiver always hits the latest attempt.
	 */
	private CommandAutodiscover mCommandAutodiscover;
	/**
	 * Both input and output: run reads lowercase keys from it and writes the discovered or
	 * confirmed values back into this same object.
	 */
	private final Properties mAccountInfo;
	/**
	 * Passed to every autodiscover sendCommand; the constructor sets it to null.
	 */
	private final EASCommandBase.CommandHelper mCommandHelper;
	private static final String TAG = VerifyAccountJob.class.getSimpleName();
	public VerifyAccountJob(final Context context, final Properties accountInfo) {
		this.mContext = context;
		this.mAccountInfo = accountInfo;
		this.mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context aContext, final Intent intent) {
				final String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// A missing NetworkInfo counts as disconnected, and the null check on the
					// command covers a broadcast that arrives before the first attempt.
					if ((info == null || !info.isConnected()) && mCommandAutodiscover != null) {
						mCommandAutodiscover.abort();
					}
				}
			}
		};
		mCommandHelper = null;
	}

	/**
	 * Returns properties with Host and UseSSL taken from the first response server of MOBILE_SYNC
	 * type that has a URL, or null if no candidate host gives one; SSLException from any attempt
	 * ends the whole search.
	 */
	private Properties tryAutodiscover(final Context context, final String email, final String userId, final String password, final String deviceType, final String hostUrl) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
	MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException,
	SocketTimeoutException, InterruptedIOException, IOException, Account.AccountNotReadyException, Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
		Properties acctProperties = new Properties();

		acctProperties.setProperty("EmailAddress", email);
		acctProperties.setProperty("User", userId);
		acctProperties.setProperty("Password", password);
		if (!TextUtils.isEmpty(deviceType)) {
			acctProperties.setProperty("DeviceType", deviceType);
		}
		// Version 12.0 is used only for the autodiscover request; it is removed again before the
		// properties are returned.
		acctProperties.setProperty("MS-ASProtocolVersion", EASVersion.EAS_12_0.toString());
		acctProperties.setProperty("UseSSL", "T"); /// use ssl

		final String domainName = email.substring(email.indexOf("@") + 1);
		final Vector<String> hostList = new Vector<String>();

		// An explicit hostUrl replaces the two derived candidates; run passes null, so the bare
		// domain is tried before "autodiscover." plus the domain.
		if (hostUrl != null) {
			hostList.add(hostUrl);
		} else {
			hostList.add(domainName);
			hostList.add("autodiscover." + domainName);
		}

		EmailAddressElement emailAddressElement = new EmailAddressElement(email);
		RequestElement request = new RequestElement(emailAddressElement, AcceptableResponseSchemaElement.AUTODISCOVER_MOBILE_SYNC_RESPONSE_SCHEMA_2006);

		AutoDiscoverElement autoDiscoverElement = new AutoDiscoverElement(new RequestElement[] { request });

		// acctProperties is shared across iterations, so once UseProxy is set to "T" it stays set
		// for the remaining hosts.
		for (String host : hostList) {
			acctProperties.setProperty("Host", host);

			ResponseAutodiscover response = null;

			try {
				mCommandAutodiscover = new CommandAutodiscover(mContext, acctProperties, autoDiscoverElement);
				response = (ResponseAutodiscover)mCommandAutodiscover.sendCommand(mCommandHelper);
			} catch (Exception ex) {
				if (ex instanceof SSLException) { /// SSL error
					throw new SSLException(ex);
				}

				acctProperties.setProperty("UseProxy","T");
				try {
					mCommandAutodiscover = new CommandAutodiscover(mContext, acctProperties, autoDiscoverElement);
					response = (ResponseAutodiscover)mCommandAutodiscover.sendCommand(mCommandHelper);
				} catch (Exception ex2) {
					if (ex2 instanceof SSLException) { /// SSL error
						throw new SSLException(ex2);
					}
				}				
			}

			if (response != null) {
				Assert.assertNotNull(response);

				ResponseElement[] responseElements = response.getResponseElement();
				// A response with no elements moves on to the next host instead of failing.
				if (responseElements == null) {
					continue;
				}

				for (ResponseElement responseElement : responseElements) {
					ServerElement server = responseElement.getServer(TypeElement.MOBILE_SYNC);
					if (server != null && server.mType == TypeElement.MOBILE_SYNC && server.mUrl != null) {
						String strUrl = server.mUrl.value();
						// SSL follows the URL scheme, so an http URL clears the UseSSL flag set at
						// the start.
						if (strUrl.startsWith("https")) {
							acctProperties.setProperty("UseSSL", "T");
						} else {
							acctProperties.remove("UseSSL");
						}

						acctProperties.setProperty("Host", strUrl.replaceAll("https://|http://", "").replace(EAS.ACTIVESYNC_PATH, ""));
						// Removing the version means the returned properties carry no fixed
						// protocol version into the options command in run.
						acctProperties.remove("MS-ASProtocolVersion");

						return acctProperties;
					}
				}
			}
		}

		/// no info returned from server
		return null;
	}

	/**
	 * Returns 1 only if every step succeeds. Otherwise it returns an HTTP status code (for example
	 * 451 when a redirect has no address) or a fixed code for each exception type, and logs it.
	 * Exceptions outside the caught types, such as NullPointerException, reach the caller.
	 */
	public int run() {
		Properties acctProperties = null;
		int result = 1;

		String email = this.mAccountInfo.getProperty("email_address");
		String userName = this.mAccountInfo.getProperty("user_id");
		String password = this.mAccountInfo.getProperty("password");
		String server = this.mAccountInfo.getProperty("host");
		String domainName = this.mAccountInfo.getProperty("domain");
		// These flags depend only on whether the key is present, so any value, even "F", counts as
		// true.
		boolean useSsl = this.mAccountInfo.getProperty("use_ssl") != null;
		boolean useCert =this.mAccountInfo.getProperty("use_client_cert") != null;
		final String deviceType = this.mAccountInfo.getProperty("user_device_type");
		try {
			// Caught below as IllegalStateException, so missing credentials give result 0.
			if (email == null || userName == null || password == null) {
				throw new IllegalStateException("Email/UserId/Password should not be NULL.");
			}
			if (TextUtils.isEmpty(server)) {
				/// invoke autodiscovery to get host
				mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				try {
					acctProperties = tryAutodiscover(mContext, email, userName, password,deviceType, null);
				} finally {
					mContext.unregisterReceiver(mReceiver);
				}
				// A null result leaves acctProperties null and leads to EASClientException (-999).
				// tryAutodiscover never sets UseClientCertificate, so useCert becomes false on
				// this path.
				if (acctProperties != null) {
					server = acctProperties.getProperty("Host");
					useSsl = acctProperties.getProperty("UseSSL") != null;
					useCert = acctProperties.getProperty("UseClientCertificate") != null;
				}
			} else {
				// Turns the lowercase input keys into the property names the commands read; domain
				// and device type are added only when non-empty.
				acctProperties = new Properties();
				if (acctProperties != null) {
					acctProperties.setProperty("Host", server);
					acctProperties.setProperty("EmailAddress", email);
					acctProperties.setProperty("User", userName);
					acctProperties.setProperty("Password", password);
					
					if (!TextUtils.isEmpty(domainName)) {
						acctProperties.setProperty("Domain", domainName);
					}
					
					if (useSsl) {
					    acctProperties.setProperty("UseSSL", "T");
					}
					
					if (useCert) {
			            acctProperties.setProperty("UseClientCertificate", "T");
			        }


					if (!TextUtils.isEmpty(deviceType)) {
						acctProperties.setProperty("DeviceType", deviceType);
					}
				}
			}

			if (acctProperties != null) {
				// The first options attempt goes direct; the catch blocks switch UseProxy to "T"
				// for their retries.
				acctProperties.setProperty("UseProxy", "F");

				EASVersion version = null;
				String asversion = null;
				String provisionUse = null;
				String settingsUse = null;

				try {
					CommandOptions command = new CommandOptions(mContext, acctProperties);
					version = command.getProtocolVersion();
					asversion = command.getServerASVerion();
					provisionUse = command.getProvisionUse();
					settingsUse = command.getSettingsUse();
				} catch (HttpResponseException e) {
					// Only a 451 that carries a non-empty redirect address is retried. Any other
					// HttpResponseException is rethrown, and because it is thrown inside a catch
					// block it skips the sibling catch (Exception) proxy retry and reaches run's
					// outer handler, which returns its status code.
					if (e.getStatusCode() == 451) {
						if (e instanceof Exceptions.RedirectException) {
							Exceptions.RedirectException redirectException = (Exceptions.RedirectException) e;
							String address = redirectException.getRedirectString();

							if (TextUtils.isEmpty(address)) {
								throw e;
							}

							acctProperties.setProperty("Host", address);
							
							try {
						        CommandOptions command = new CommandOptions(mContext, acctProperties);
						        version = command.getProtocolVersion();
						        asversion = command.getServerASVerion();
						        provisionUse = command.getProvisionUse();
						        settingsUse = command.getSettingsUse();
						    } catch (Exception newE) {
						        acctProperties.setProperty("UseProxy","T");

	                            CommandOptions command = new CommandOptions(mContext, acctProperties);
	                            version = command.getProtocolVersion();
	                            asversion = command.getServerASVerion();
	                            provisionUse = command.getProvisionUse();
	                            settingsUse = command.getSettingsUse();
						    }
						
							
							// The redirect address replaces server, so it is what gets saved as
							// "host".
							server = address;
						} else {
							throw e;
						}
					} else {
					    throw e;
					}
				} catch (Exception e) {
				    /// proxy
				    acctProperties.setProperty("UseProxy", "T");

					CommandOptions command = new CommandOptions(mContext, acctProperties);
					version = command.getProtocolVersion();
					asversion = command.getServerASVerion();
					provisionUse = command.getProvisionUse();
					settingsUse = command.getSettingsUse();
				}
				
				if (!TextUtils.isEmpty(server)) {
				    this.mAccountInfo.setProperty("host", server);
				}
				
				if (!TextUtils.isEmpty(domainName)) {
				    this.mAccountInfo.setProperty("domain", domainName);
				}
				
				// Flags are removed as well as set, so stale use_ssl or use_client_cert values
				// from the input do not survive verification.
				if (useSsl) {
				    this.mAccountInfo.setProperty("use_ssl", "T");
				} else { /// reset
				    this.mAccountInfo.remove("use_ssl");
				}
				
				if (useCert) {
				    this.mAccountInfo.setProperty("use_client_cert", "T");
				} else { /// reset
				    this.mAccountInfo.remove("use_client_cert");
				}
				
				// Stores the string form of the version reported by the options command that
				// succeeded.
				this.mAccountInfo.setProperty("protocol_version", version.toString());
				
				if (asversion != null) {
				    this.mAccountInfo.setProperty("server_as_version", asversion);
				}

				if (!TextUtils.isEmpty(provisionUse)) {
					this.mAccountInfo.setProperty("server_use_provision", provisionUse);
				}
				
				if (!TextUtils.isEmpty(settingsUse)) {
					this.mAccountInfo.setProperty("server_use_setings", settingsUse);
				}				
			} else {
					// Reached only when autodiscovery found nothing, since the manual path always
					// creates properties; maps to -999.
					throw new EASClientException("No account properties...");
			}
		} catch (HttpResponseException ex) {
			result = ex.getStatusCode();
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (IllegalStateException ex) {
			result = 0;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (HttpHostConnectException ex) {
			result = -1;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (SocketException ex) {
			result = -1; 
			EasSettings.Eventlog.e(this.mContext,TAG, ex.toString());
		} catch (SocketTimeoutException ex) {
			result = -2; 
			EasSettings.Eventlog.e(this.mContext,TAG, ex.toString());
		} catch (InterruptedIOException ex) {
			result = -12; 
			EasSettings.Eventlog.e(this.mContext,TAG, ex.toString());
		} catch (UnknownHostException ex) {
			result = -3; /// invalid host name
			EasSettings.Eventlog.e(this.mContext,TAG, ex.toString());
		} catch (SSLException ex) {
			result = -4;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (EASVersionException ex) {
			result = -5;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (PolicyException ex) {
			result = -8;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (MalformedURLException ex) {
			result = -13; /// Malformed url exception
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (ProtocolException ex) {
			result = -14; /// Protocol error
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (ClientProtocolException ex) {
			result = -15; /// Protocol error
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (IOException ex) {
			result = -16;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (IllegalArgumentException ex) {
			result = 0;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (Account.AccountNotReadyException ex) {
			result = -102;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (Mailbox.MailboxNotReadyException ex) {
			result = -103;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (Exceptions.StorageNotReadyException ex) {
			result = -100;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		} catch (EASClientException ex) {
			result = -999;
			EasSettings.Eventlog.e(this.mContext, TAG, ex.toString());
		}

		// Still 1 only when no exception was caught; every catch overwrites it.
		return result;
	}
}
