/*
 * Reports device model, IMEI, OS string and phone number to the server in an EAS Settings command,
 * asks for user information in the same command, and returns a numeric exit code. run works
 * synchronously. It registers a connectivity receiver that aborts the current command when the
 * network drops, sends the command with one retry and a provisioning step on policy errors, and
 * unregisters the receiver in finally. It does not extend CancelableJob, so run itself maps each
 * exception type to its own negative or HTTP code.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.DeviceInformationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.GetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.IMEIElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.ModelElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.OSElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.PhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.UserInformationElement;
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

public final class SetDeviceInformationJob {
	private static final String TAG = SetDeviceInformationJob.class.getSimpleName();
	private final Context mContext;
	/**
	 * Shared with the receiver and replaced on every retry, so an abort reaches whichever attempt
	 * is current.
	 */
	private CommandSettings mCommandSettings;
	private final BroadcastReceiver mReceiver;
	/**
	 * Always null; it is passed to every sendCommand call.
	 */
	private final EASCommandBase.CommandHelper mCommandHelper;
	
	public SetDeviceInformationJob(Context context) {
		mContext = context;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					
					// A missing NetworkInfo extra counts as disconnected. An abort happens only
					// once a command has been created.
					if ((info == null || !info.isConnected())
							&& mCommandSettings != null) {
						mCommandSettings.abort();
					}
				}
			}
		};
		mCommandHelper = null;
	}
	
	public int run() {
		// Default result; it is kept only if no path below assigns another value.
		int exitCode = 1;
		Account	account = null;
		
		try {
			account = Account.getDefault(mContext);
		} catch (Account.AccountNotReadyException e) {
			EasSettings.Eventlog.e(mContext, TAG, e.getMessage());
			// Returns before the receiver is registered, so nothing needs unregistering here.
			return -102;
		}
		// From this point every exit, including the early return of the status, passes through the
		// finally block that unregisters this receiver.
		mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		try {
			// The OS string joins release and incremental build, for example release "4.0" and
			// incremental "123" give "Android 4.0.123".
			String dModel = Build.MODEL;
			String dUserAgent = Build.VERSION.INCREMENTAL;
			String dRelease = Build.VERSION.RELEASE;

			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Two SetElement slots are left null; only model, IMEI, OS and phone number are sent.
			SettingsElement settings = new SettingsElement(
					new DeviceInformationElement(new SetElement(
							new ModelElement(dModel),
							new IMEIElement(tm.getDeviceId()),
							null,
							new OSElement("Android " + dRelease
									+ "." + dUserAgent),
							null,
							new PhoneNumberElement(tm
									.getLine1Number()))),
					new UserInformationElement(new GetElement()));
			mCommandSettings = new CommandSettings(mContext, account
					.getProperties(false), settings);
			ResponseSettings response;
			try {
				// A PolicyException triggers provisioning and then one more attempt with a freshly
				// built command.
				response = mCommandSettings.sendCommand(mCommandHelper);
			} catch (PolicyException e) {
				ProvisionJob	provision = new ProvisionJob(mContext);
				int ret = provision.run();
				// Any provisioning result other than 1 becomes a ProvisionException, which maps to
				// -7 below.
				if (ret != 1) 
					throw new ProvisionException("Provision failed..."+ret);				
				mCommandSettings = new CommandSettings(mContext, account
						.getProperties(false), settings);
				response = mCommandSettings.sendCommand(mCommandHelper);
			} catch (HttpResponseException e) {
				// Rethrown so that the general catch below does not retry it; the outer handler
				// turns it into its HTTP status code.
				throw e;
			} catch (Exception e) {
				mCommandSettings = new CommandSettings(mContext, account
						.getProperties(false), settings);
				
				try {
					response = mCommandSettings.sendCommand(mCommandHelper);
				} catch (PolicyException e1) {
					ProvisionJob	provision = new ProvisionJob(mContext);
					int status = provision.run();
					if (status != 1) 
						throw new ProvisionException("Provision failed... status: " + status);				
					mCommandSettings = new CommandSettings(mContext, account
							.getProperties(false), settings);
					response = mCommandSettings.sendCommand(mCommandHelper);
				}
			}

			Assert.assertNotNull(response);
			if (response.getTopElement() == null)
				throw new EASResponseException("Empty Settings response.");

			SettingsElement.StatusElement status = response.getStatus();

			if (status == null)
				throw new EASResponseException("Null Settings status.");

			// Both branches yield the status enum value, so success and failure codes are returned
			// alike.
			if (status != SettingsElement.StatusElement.SUCCESS)
				exitCode = status.enumValue();
			else 
				exitCode = status.enumValue();
			
			return exitCode;
		} catch (HttpResponseException e) {
			// The HTTP status code itself becomes the exit code, so a 401 reply returns 401.
			exitCode = e.getStatusCode(); EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (IllegalStateException e) {
			// IllegalStateException maps to 0. Runtime exceptions not listed here propagate after
			// the receiver is unregistered.
			exitCode = 0; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SocketException e) {
			exitCode = -1; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SocketTimeoutException e) {
			exitCode = -2; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (InterruptedIOException e) {
			exitCode = -12; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (UnknownHostException e) {
			exitCode = -3; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SSLException e) {
			exitCode = -4; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (EASVersionException e) {
			exitCode = -5; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (EASResponseException e) {
			exitCode = -6; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (ProvisionException e) {
			exitCode = -7; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (PolicyException e) {
			exitCode = -8; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (MalformedURLException e) {
			exitCode = -13; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (ProtocolException e) {
			exitCode = -14; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (ClientProtocolException e) {
			exitCode = -15; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (IOException e) {
			exitCode = -16; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (EASClientException e) {
			// Client-side errors map to -999, after every IO-specific code.
			exitCode = -999; EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} finally {
			mContext.unregisterReceiver(mReceiver);
		}

		return exitCode;		
	}
}
