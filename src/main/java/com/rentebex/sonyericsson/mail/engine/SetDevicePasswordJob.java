/*
 * Sends the given device password to the server in a Settings DevicePassword Set request and
 * returns the server's Settings status. makeupEASCommand builds the command from the default
 * account. handleResponse checks that a status exists and, on success, that a device-password
 * element came back.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.DevicePasswordElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.PasswordElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;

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

public final class SetDevicePasswordJob extends CancelableJob {
	private static final String TAG = SetDevicePasswordJob.class.getSimpleName();
	/**
	 * Placed into the request exactly as given; this class does no null or format check.
	 */
	private final String mPassword;
	
	SetDevicePasswordJob(Context context, String password) {
		super(context);
		mPassword = password;
	}

	@Override
	protected EASCommandBase makeupEASCommand(boolean alwaysTrustServer)
	throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Account.AccountNotReadyException, Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException {
		// The Settings element carries only the DevicePassword Set, with no other settings parts.
		SettingsElement settings = new SettingsElement(
				new DevicePasswordElement(new SetElement(
						new PasswordElement(mPassword))));
		CommandSettings command = new CommandSettings(mContext,
				Account.getDefault(mContext).getProperties(alwaysTrustServer),
				settings);

		return command;
	}
	
	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
	throws EASResponseException {
		// A request or response of another class throws ClassCastException here.
		RequestSettings	requestSettings = (RequestSettings) request;
		ResponseSettings responseSettings = (ResponseSettings) response;
		
		Assert.assertNotNull(requestSettings);
		Assert.assertNotNull(responseSettings);
		
		SettingsElement.StatusElement status = responseSettings.getStatus();
		// A response without a Settings status is reported as a protocol error.
		if (status == null)
			throw new EASResponseException("Null Settings status.");
		
		// On success a device-password element must be present, otherwise EASResponseException is
		// thrown. Its contents are not inspected.
		if (status == SettingsElement.StatusElement.SUCCESS) {
			DevicePasswordElement devicePassword = responseSettings.getDevicePassword();
			if (devicePassword == null)
				throw new EASResponseException("Null Settings device password status");
		}
	
		// Success and failure statuses alike are returned as their enum value.
		return status.enumValue();
	}
	
}
