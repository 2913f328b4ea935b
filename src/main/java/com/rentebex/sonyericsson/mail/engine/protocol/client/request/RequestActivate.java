/*
 * Activation request with a form-encoded body, sent to the fixed path /activate/activesync instead
 * of the query built by setURI().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;

public class RequestActivate extends EASRequestWithUrlEncodedBody {

	/**
	 * Because this is static, it is already set when the base constructor calls getCommand() to
	 * build the headers.
	 */
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ACTIVATE;

	public RequestActivate(EASClient client, List<NameValuePair> kvs)
			throws UnsupportedEncodingException {
		super(client, kvs);
		setURI(URI.create("/activate/activesync"));
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
}
