/*
 * Base for requests with a plain XML body. The top element's request XML for the client's protocol
 * version is kept in mBody and sent as a string entity, labelled text/xml.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.XmlHelper;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.StringEntity;
import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

abstract class EASRequestWithXmlBody	extends EASRequest {
	protected static final Log log=AndLogFactory.getLog(EASRequestWithXmlBody.class);

	public EASRequestWithXmlBody(EASClient client, TopLevelElement topElement)
			throws UnsupportedEncodingException {

		super(client);

		if (topElement != null) {
			mBody = topElement.makeupRequestXML(new StringBuffer(),
					client.mProtocolVersion).toString();
			// StringEntity without a charset argument encodes with HttpClient's default, while
			// mBody keeps the Java string.
			setEntity(new StringEntity(mBody));
		}
		setHeader("Content-Type", "text/xml");
	}

    @Override
	public String getRequestBody() {
		// Parses mBody and writes it back through XmlHelper's serializer on each call, so the
		// returned text is the re-serialized form. A parse or I/O error returns null instead of
		// the raw body, and so does a null top element.
		String s = null;
		if (mBody != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(mBody.getBytes());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			try {
				XmlPullParser xp = XmlHelper.createParser(true);
				xp.setInput(bis, null);
				Document dom = new Document();
				dom.parse(xp);
				XmlSerializer xs = XmlHelper.createSerializer(true);
				xs.setOutput(bos, null);
				dom.write(xs);
				s = bos.toString();					
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
		}
		return s;
    }
}
