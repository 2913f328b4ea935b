/*
 * Parses the plain-text body kept by EASResponseWithTextBody into a kXML DOM document while the
 * response is being built, and gives subclasses access to its root element. The document is
 * created once in the constructor and never replaced, so getDocument, getRootElement and
 * getResponseBody all read the same tree. When there is no body the document stays null:
 * getRootElement then throws EASResponseException and getResponseBody throws EASClientException.
 * Parse errors, I/O errors and OutOfMemoryError during parsing are all rethrown as XmlException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.XmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.XmlHelper;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Subclasses supply the command and the typed top-level element, which they build from
 * getRootElement after this constructor has run.
 */
abstract class EASResponseWithXmlBody extends EASResponseWithTextBody {
    /** Log */
    protected final static Log log = AndLogFactory.getLog(EASResponseWithXmlBody.class);

    /**
     * Either a fully parsed document or null, because a parse failure throws out of the
     * constructor before any object exists.
     */
    private Document mDocument = null;

    public EASResponseWithXmlBody(HttpResponse response) throws EASClientException, XmlException, HttpResponseException {
        super(response);
        if (mBody != null) {
            try {
                // The text is turned back into bytes with the platform default charset, and the
                // encoding given to setInput is null, so the parser detects the encoding itself.
                final ByteArrayInputStream in = new ByteArrayInputStream(mBody.getBytes());
                final XmlPullParser parser = XmlHelper.createParser(false);
                parser.setInput(in, null);
                mDocument = new Document();
                mDocument.parse(parser);
            } catch (XmlPullParserException e) {
                throw new XmlException(e);
            } catch (IOException e) {
                throw new XmlException(e);
            } catch (OutOfMemoryError e) {
                throw new XmlException(e);
            }
        }
    }

    protected Document getDocument() {
        return mDocument;
    }

    /** {@inheritDoc} */
    public abstract TopLevelElement getTopElement();

    /**
     * Get root element of body with EASResponseException in case of body is empty.
     * @return Root element of the parsed body.
     * @throws EASResponseException If the body or its root is empty.
     */
    protected Element getRootElement() throws EASResponseException {
        if (null == mDocument) {
            throw new EASResponseException("Body is empty.");
        }
        // Any exception from getRootElement, such as one for a document without a root element,
        // becomes EASResponseException, which the subclass constructors catch to leave their top
        // element null.
        try {
            return mDocument.getRootElement();
        }
        catch (Exception e) {
            throw new EASResponseException("Root is empty.");
        }
    }

    @Override
    public String getResponseBody() throws EASClientException {
        if (null == mDocument) {
            throw new EASClientException("Body is empty.");
        }
        // Re-serializes the parsed tree instead of returning the raw text, so the result is the
        // document as kXML read it, decoded with the platform default charset.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final XmlSerializer writer = XmlHelper.createSerializer(true);
            writer.setOutput(bos, null);
            mDocument.write(writer);
            return bos.toString();
        } catch (IOException e) {
            throw new EASClientException(e);
        } catch (OutOfMemoryError e) {
            throw new EASClientException(e);
        }
    }
}
