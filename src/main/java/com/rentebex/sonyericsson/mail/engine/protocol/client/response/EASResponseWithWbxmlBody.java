/*
 * Base for responses whose body is WBXML. The constructor parses the entity, gunzipping it when
 * the Content-Encoding is gzip, into a kXML Document that subclasses reach through getDocument and
 * getRootElement. Parser failures become WbxmlException, with several known decoder messages
 * collapsed into one generic message. isProvisionException checks the root's Status child for a
 * provisioning error, and getResponseBody re-serializes the document as XML text for toString.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlHelper;
import com.rentebex.sonyericsson.mail.engine.protocol.XmlHelper;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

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
 * EAS Response base which has a WBXML body.
 */
abstract class EASResponseWithWbxmlBody extends EASResponseWithBinaryBody {

    /** The log. */
    protected static final Log log = AndLogFactory.getLog(EASResponseWithWbxmlBody.class);

    /** The document. */
    private Document mDocument = null;

    /**
     * EASResponseWithWbxmlBody constructor.
     *
     * @param response the response
     * @exception WbxmlException the WBXML exception
     * @exception HttpResponseException the http response exception
     */
    public EASResponseWithWbxmlBody(HttpResponse response) throws WbxmlException, HttpResponseException {
        super(response);

        // A length of 0 leaves mDocument null, while -1, an unknown length, still triggers
        // parsing; with no document, getRootElement and getResponseBody later throw.
        if (getContentLength() != 0) {
            XmlPullParser parser;
            try {
                // Compared case-sensitively against getContentEncoding, which prefers the entity's
                // encoding over the header, so a value of "GZIP" would reach the parser still
                // compressed.
                boolean isGzipCompressed = "gzip".equals(getContentEncoding());
                parser = WbxmlHelper.createParser(false);
                if (isGzipCompressed) {
                    parser.setInput(new GZIPInputStream(mEntity.getContent()), null);
                } else {
                    parser.setInput(mEntity.getContent(), null);
                }

                mDocument = new Document();
                mDocument.parse(parser);
            } catch (XmlPullParserException e) {
                // The parser's own message is dropped; every XmlPullParserException becomes the
                // same generic message.
                throw new WbxmlException("wbxml_parsing_error(undef)");
            } catch (IOException e) {
                String errMsg = (e != null && e.getMessage() != null ? e.getMessage() : "");
                // IOExceptions whose message contains any of these substrings get the same generic
                // message as parser errors; others, including those with no message, are wrapped
                // whole.
                if (errMsg.contains("wbxml_parsing_error(undef)")
                        || errMsg.contains("ActiveSync do not use String tables")
                        || errMsg.contains("ActiveSync do not use")
                        || errMsg.contains("Unexpected EOF")
                        || errMsg.contains("Cannot be minus value")
                        || errMsg.contains("invalid sp")) {
                    throw new WbxmlException("wbxml_parsing_error(undef)");
                } else {
                    throw new WbxmlException(e);
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory on a large body is converted to a checked WbxmlException
                // instead of escaping as an Error.
                throw new WbxmlException(e, 0);
            } finally {
                try {
                    // Runs whether parsing succeeded or failed, so afterwards the parsed Document,
                    // not the entity, is the only copy of the body.
                    mEntity.consumeContent();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Returns the document.
     *
     * @return the document
     */
    protected Document getDocument() {
        return mDocument;
    }

    /**
     * Returns the root element.
     *
     * @return the root element
     */
    protected Element getRootElement() throws EASResponseException {
        if (mDocument == null) {
            throw new EASResponseException("Body is empty.");
        } else {
            try {
                // Any failure retrieving the root, such as a document without one, is reported as
                // an EASResponseException.
                return mDocument.getRootElement();
            } catch (Exception e) {
                throw new EASResponseException("Root is empty.");
            }
        }
    }

    /**
     * Gets the top element.
     *
     * @return the TopLevelElement
     */
    public abstract TopLevelElement getTopElement();
    
    /**
     * Returns true only when the first root child named Status has text that parses as an integer
     * accepted by isProvisionError. For example, text "142" is parsed to 142 and checked, while
     * "abc" fails parsing and yields false. An empty body, a missing root or a Status with no
     * children also yields false.
     */
    public boolean isProvisionException() {
        
        
        try {
            Element rootEle = getRootElement();
            
            int count = rootEle.getChildCount();
            for (int i=0; i<count; i++) {
                Element currEle = (Element) rootEle.getChild(i);
                if (currEle.getName().equals("Status")) {
                    String errStr = "";
                    if (currEle.getChildCount() > 0) {
                        errStr = (String) currEle.getChild(0);
                    }
                    
                    if (errStr != null && errStr.length() > 0) {
                        try {
                            int errCode = Integer.parseInt(errStr);
                            if (EasConstants.EASGlobalErrorStatus.isProvisionError(errCode)) {
                                return true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Only the first Status child is examined; later ones are ignored even if the
                    // first held no error.
                    break;
                }
            }
            
        } catch (EASResponseException e) {
        }
        
        return false;
    }

    @Override
    public String getResponseBody() throws EASClientException {
        // Unlike the text variant, an empty body throws instead of returning null, and toString
        // swallows that exception.
        if (mDocument == null) {
            throw new EASClientException("Body is empty.");
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Each call serializes the whole document again, and bos.toString decodes the
                // bytes with the platform default charset.
                XmlSerializer xmlWriter = XmlHelper.createSerializer(true);

                xmlWriter.setOutput(bos, null);
                mDocument.write(xmlWriter);

                return bos.toString();
            } catch (IOException e) {
                throw new EASClientException(e);
            } catch (OutOfMemoryError e) {
                throw new EASClientException(e);
            }
        }
    }
}
