/*
 * Wraps an ItemOperations reply whose body holds signed MIME data and parses that body while the
 * object is being built. The constructor hands the entity stream to a
 * SignMimeParserByItemOperations, together with the context and the target data path. The stream
 * is gunzipped first when the content encoding is gzip. It then runs parse() and turns every
 * failure into a WbxmlException. After construction, the getters only read values the parser
 * recorded. When no parser was created, they fall back to null or 0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.other.SignMimeParserByItemOperations;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response for the ItemOperations command carrying signed MIME data.
 * 
 */
public class ResponseSignedMimeItemOperations extends EASResponseWithBinaryBody {
    /** The command represented. */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;
    private static final Log log = AndLogFactory.getLog(ResponseSignedMimeItemOperations.class);

    /**
     * Set only when the body has a non-zero length, so it stays null for an empty reply, and every
     * getter must check it.
     */
    private SignMimeParserByItemOperations mimeParser;

    public ResponseSignedMimeItemOperations(final HttpResponse response, final Context a_context,
            final String a_mimeDataPath) throws HttpResponseException, WbxmlException {
        super(response);
 
        // A zero-length body skips parsing entirely. The constructor then succeeds with no parser,
        // and the getters return null or 0.
        if (getContentLength() != 0) {
            try {
            	// The constant is compared against the header value, so a missing encoding simply
            	// counts as not zipped. The match is exact and case-sensitive.
            	final boolean zipped = "gzip".equals(getContentEncoding());
				if (zipped) {
					mimeParser = new SignMimeParserByItemOperations(a_context, a_mimeDataPath, new GZIPInputStream(mEntity.getContent()));
				} else {
				    mimeParser = new SignMimeParserByItemOperations(a_context, a_mimeDataPath, mEntity.getContent());
				}
				// A false result from parse() fails the whole construction, so callers never
				// receive a half-parsed response.
				if (!mimeParser.parse()) {
					throw new WbxmlException("parse fail");
				}
			} catch(IOException e) {
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                // Out-of-memory while reading a large MIME body is reported as a WbxmlException,
                // the same as an I/O error.
                throw new WbxmlException(e);
			} finally {
				// The entity is drained on every path, success or failure. Errors raised while
				// draining are dropped so they cannot replace the original exception.
				try {
					if (mEntity != null) {
						mEntity.consumeContent();
					}
				} catch(Exception ignore) {
				}
			}
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    public String getSignMimeDataPath() {
    	return mimeParser != null ? mimeParser.getFilePath() : null;
    }

    public int getMimeSize() {
    	return mimeParser != null ? mimeParser.getMimeSize() : 0;
    }

    public int getMimeTruncated() {
    	return mimeParser != null ? mimeParser.getMimeTruncated() : 0;
    }

    public int getSyncStatus() {
        return mimeParser != null ? mimeParser.getSyncStatus() : 0;
    }

    public String getServerId() {
    	return mimeParser != null ? mimeParser.getServerId() : null;
    }

    public int getFetchStatus() {
        return mimeParser != null ? mimeParser.getFetchStatus() : 0;
    }
}
