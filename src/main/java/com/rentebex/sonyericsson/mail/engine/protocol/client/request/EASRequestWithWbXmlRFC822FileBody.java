/*
 * Base for requests whose WBXML body the subclass writes into a file from an RFC822 message file.
 * The filled file is then sent as the entity. Construction throws WbxmlException when the target
 * file is null or missing, when makeWbxml returns false, or when it throws IOException. No text
 * copy of the body is kept.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.FileEntity;

abstract class EASRequestWithWbXmlRFC822FileBody extends EASRequest {
	protected static final Log log=AndLogFactory.getLog(EASRequestWithWbXmlRFC822FileBody.class);

	private final TopLevelElement mTopElement;

	public EASRequestWithWbXmlRFC822FileBody(EASClient client,
			TopLevelElement topElement, File rfc822File, File wbxmlFile)
			throws WbxmlException 
	{

		super(client);

		mTopElement = topElement;
		if (wbxmlFile != null && wbxmlFile.exists())
		{
			try 
			{
				// makeWbxml runs inside this constructor, before the subclass's own fields are
				// initialized, so it can rely only on its arguments and on state set by the base
				// classes.
				if( makeWbxml(wbxmlFile, rfc822File) ){
					FileEntity entity = new FileEntity(wbxmlFile,
							"application/vnd.ms-sync.wbxml");
					setEntity(entity);
				}else{
					throw new WbxmlException(new Exception("occurs exception during converting rfc822 file to wbxml file"));
				}

			} catch (IOException e) 
			{
				throw new WbxmlException(e);
			}
		}else{
			throw new WbxmlException(
					new Exception(
							"occurs exception during converting rfc822 file to wbxml file"));
		}

		mBody = null;
		setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
	}

	protected abstract boolean makeWbxml(File wbxmlFile,File rfc2822File) throws IOException;
	
	/**
	 * Null-safe reads for subclasses: a missing element gives null instead of an exception.
	 */
	protected String getValue(EmptyElement element)
	{
		return element != null ? element.value() : null;
	}
	
	protected String getValue(StringElement element)
	{
		return element != null ? element.value() : null;
	}
	
	public TopLevelElement getTopElement() {
		return mTopElement;
	}

	@Override
	public String getRequestBody() {
		return "Do not supported";
	}
}
