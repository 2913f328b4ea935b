/*
 * Base for requests sent without a body: mBody is cleared after the shared headers are set, so
 * toString prints only the request line and headers.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;

abstract class EASRequestWithNoBody extends EASRequest {
	protected static final Log log=AndLogFactory.getLog(EASRequestWithNoBody.class);
	
	public EASRequestWithNoBody(EASClient client) {
		super(client);
		mBody = null;
	}
}
