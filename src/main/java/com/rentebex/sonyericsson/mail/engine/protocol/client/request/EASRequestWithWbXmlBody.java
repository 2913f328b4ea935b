/*
 * Base for requests with a WBXML body. The top element writes its request XML for the client's
 * protocol version, that text is parsed into a kXML Document, and the Document is written through
 * the WBXML serializer into a byte entity. The Document is kept so getRequestBody can write the
 * same tree out as XML text. With a null top element, no entity is set and getRequestBody returns
 * null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlHelper;
import com.rentebex.sonyericsson.mail.engine.protocol.XmlHelper;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.ByteArrayEntity;
import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

abstract class EASRequestWithWbXmlBody extends EASRequest 
{
	protected static final Log log=AndLogFactory.getLog(EASRequestWithWbXmlBody.class);

	private final TopLevelElement mTopElement;
	private Document mDocument;
	
	public EASRequestWithWbXmlBody(EASClient client, TopLevelElement topElement)
			throws WbxmlException {

		super(client);

		mTopElement = topElement;
		if (topElement != null) 
		{
			mBody = topElement.makeupRequestXML(new StringBuffer(),
					client.mProtocolVersion).toString();

			try 
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(
						mBody.getBytes());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				XmlPullParser xp = XmlHelper.createParser(true);
				xp.setInput(bis, null);
				
				mDocument = new Document();
				mDocument.parse(xp); // populate the document with data from pull parser
				
				XmlSerializer xs = WbxmlHelper.createSerializer();
				xs.setOutput(bos, null);
				mDocument.write(xs);

				setEntity(new ByteArrayEntity(bos.toByteArray()));

			} catch (XmlPullParserException e) {
				// Parse and write failures surface as WbxmlException, so no request is built with
				// an unconverted body.
				throw new WbxmlException(e);
			} catch (IOException e) {
				throw new WbxmlException(e);
			}
		} 
		else 
		{
			mBody = null;
		}
		setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
	}
	
	public TopLevelElement getTopElement() 
	{
		return mTopElement;
	}

	@Override
	public String getRequestBody()
	{
		// Rebuilds the text from mDocument on every call instead of returning mBody. An I/O error
		// while writing yields null.
		String s = null;
		if( mDocument != null )
		{
			try 
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				XmlSerializer xs = XmlHelper.createSerializer(true);
				xs.setOutput(bos, null);
				mDocument.write(xs);
				s = bos.toString();
			} 
			catch (IOException e) 
			{
			}
		}
		return s;
	}
}
