/*
 * Reads a binary MIME reply by streaming the HTTP entity through MimeParser, gunzipping it first
 * when the content encoding is gzip. The getters then forward to that parser's results. When the
 * content length is zero no parser is created, so every getter falls back to null, 0 or false.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.other.MimeParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseMimeFetch extends EASResponseWithBinaryBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    private MimeParser mimeParser;
    
    public ResponseMimeFetch(HttpResponse response, Context context) throws WbxmlException, HttpResponseException {
        super(response);
        
        // A zero length skips parsing entirely and throws nothing, leaving an object that reports
        // only default values.
        if (getContentLength() != 0) {
            try {
                boolean bCompressedContent = "gzip".equals(getContentEncoding());
                if (bCompressedContent) {
                    mimeParser = new MimeParser(new GZIPInputStream(mEntity.getContent()), context);
                } else {
                    mimeParser = new MimeParser(mEntity.getContent(), context);
                }
                // A false result from parse is reported as WbxmlException, the same as an
                // IOException or an OutOfMemoryError below. Callers therefore handle one exception
                // type for every body failure.
                if (!mimeParser.parse()) {
                    throw new WbxmlException("parse fail");
                }
            } catch (IOException ex) {
                throw new WbxmlException(ex);
            } catch (OutOfMemoryError ex) { 
                throw new WbxmlException(ex);
            } finally {
                // This block runs on success and failure alike, so the entity's content is
                // consumed after each parse attempt. Any error while consuming is ignored, so it
                // cannot replace the parse result or the exception already being thrown.
                try {
                    if (mEntity != null) {
                        mEntity.consumeContent();
                    }
                } catch (Exception e) {
                    // Nothing to worry about
                }
            }    
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    public String getMimeData() {
        return mimeParser != null ? mimeParser.getMimeData() : null;
    }

    public int getMimeSize() {
        return mimeParser != null ? mimeParser.getMimeSize() : 0;
    }

    public int getMimeTruncated() {
        return mimeParser != null ? mimeParser.getMimeTruncated() : 0;
    }

    public boolean hasReachedEOF() {
        return mimeParser != null ? mimeParser.hasReachedEOF() : false;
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
