/*
 * Base for requests with a form-encoded body built from name/value pairs. With null params,
 * neither the entity nor mBody is set.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

abstract class EASRequestWithUrlEncodedBody extends EASRequest {
	protected static final Log log=AndLogFactory.getLog(EASRequestWithUrlEncodedBody.class);

	public EASRequestWithUrlEncodedBody(EASClient client,
			List<NameValuePair> params) throws UnsupportedEncodingException {
		super(client);

		if (params != null) {
			// mBody lists the pairs unencoded, one name=value per line, while the entity is
			// form-encoded. Pairs a=1 and b=x y give two lines, a=1 and b=x y, in mBody and
			// a=1&b=x+y in the entity.
			StringBuffer sb = new StringBuffer();
			for (NameValuePair param : params) {
				sb.append(String.format("%s=%s\n", param.getName(),
						param.getValue()));
			}
			mBody = sb.toString();
			setEntity(new UrlEncodedFormEntity(params));
		}
	}

}
