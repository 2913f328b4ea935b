/*
 * Reads a sync response whose body is a binary MIME stream rather than WBXML. When the content
 * length is not zero, the constructor passes the entity's stream to a SignMimeParser together with
 * the context and data path, unzipping it first when the content encoding is gzip. A failed parse,
 * an IOException or an OutOfMemoryError is turned into WbxmlException. The getters then report the
 * parser's results, or null and 0 when no body was parsed.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.other.SignMimeParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSignMimeFetch extends EASResponseWithBinaryBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;
    private SignMimeParser mimeParser;

    public ResponseSignMimeFetch(HttpResponse httpResponse, Context context, String dataPath)
            throws WbxmlException, HttpResponseException {
        super(httpResponse);

        // parse MIME file
        if (getContentLength() != 0) {

            try {
                // Only the exact lowercase string gzip selects decompression; any other encoding
                // is read as is.
                boolean gzip = "gzip".equals(getContentEncoding());
                if (gzip) {
                    mimeParser = new SignMimeParser(context, dataPath, new GZIPInputStream(mEntity.getContent()));
                } else {
                    mimeParser = new SignMimeParser(context, dataPath, mEntity.getContent());
                }
                // A false result from parse is treated like a stream error, so callers see one
                // exception type for every failure.
                if (!mimeParser.parse()) {
                    throw new WbxmlException("parse fail");
                }
            } catch (IOException e) {
                throw new WbxmlException(e);
            } catch(OutOfMemoryError oome) {
                throw new WbxmlException(oome);
            } finally {
                // The entity is drained in finally even after an exception, and any error from
                // that is ignored so it cannot replace the exception already being thrown.
                try {
                    if (mEntity != null) {
                        // Release the remaining connection with the server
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

        // Null when the body was empty and no parser was created.
        return mimeParser != null ? mimeParser.getFilePath() : null;
    }

    public int getMimeSize() {

        return mimeParser != null ? mimeParser.getMimeSize() : 0;
    }

    public int getMimeTruncated() {

        return mimeParser != null ? mimeParser.getMimeTruncated() : 0;
    }

    public int getSyncStatus() {

        // A zero here can mean either that no body was parsed or that the parser itself reported
        // 0.
        return mimeParser != null ? mimeParser.getSyncStatus() : 0;
    }

    public String getServerId() {

        return mimeParser != null ? mimeParser.getServerId() : null;
    }

    public int getFetchStatus() {

         return mimeParser != null ? mimeParser.getFetchStatus() : 0;
    }
}
