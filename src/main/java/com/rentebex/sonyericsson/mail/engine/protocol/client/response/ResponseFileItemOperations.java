/*
 * Passes an ITEM_OPERATIONS binary response to FileItemOperationParser, which receives
 * attachmentFolder and the body stream. All parsing happens in the constructor, which first
 * inflates the stream when the content encoding is gzip, and the entity is consumed afterwards
 * whether or not parsing succeeds. The getters only forward to the parser; when the content length
 * is zero no parser exists, and they return null for strings and 0 for numbers. I/O errors, a
 * false result from parse and OutOfMemoryError all become WbxmlException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.other.FileItemOperationParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseFileItemOperations extends EASResponseWithBinaryBody{

    public static final EASCommand COMMAND = EASCommand.ITEM_OPERATIONS;
    
    private FileItemOperationParser fileItemOperationParser;
    
    public ResponseFileItemOperations(String attachmentFolder, HttpResponse response) throws WbxmlException,
            HttpResponseException {
        super(response);
        // Parsing runs only for a nonzero content length. Otherwise the parser is never created,
        // and the getters give null or 0.
        if (getContentLength() != 0) {
            try {
                // Only an exact, case-sensitive match on "gzip" selects decompression; any other
                // encoding value, or none, passes the raw entity stream to the parser.
                boolean mIsGZiped = "gzip".equals(getContentEncoding());
                if (mIsGZiped) {
                    fileItemOperationParser =
                        new FileItemOperationParser(attachmentFolder, new GZIPInputStream(this.mEntity.getContent()));
                } else {
                    fileItemOperationParser =
                        new FileItemOperationParser(attachmentFolder, this.mEntity.getContent());
                }
                // Save file here from file item operation parser
                if (!fileItemOperationParser.parse()) {
                    // A false return from parse becomes an exception, so whenever a parser exists
                    // on a built object, it reported success.
                    throw new WbxmlException("parse fail");
                }
            } catch (IOException e) {
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                throw new WbxmlException(e);
            } finally {
                // Runs on success and failure alike so the entity stream is released; errors while
                // consuming are ignored, so they cannot replace an exception already being thrown.
                try {
                    // Ensure entity is consumed correctly.
                    if (mEntity != null) {
                        mEntity.consumeContent();

                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Missing values print as "none"; for example, a zero-length response gives "download file :
     * none" and "file type : none" on two lines.
     */
    @Override
    public String toString() {
        String filePath = getDownloadFilePath();
        if (filePath == null) {
            filePath = "none";
        }
        String type = getFileType();
        if (type == null) {
            type = "none";
        }
        return "download file : " + filePath + "\n" + "file type : " + type;
    }

    @Override
    public EASCommand getCommand() {
        return COMMAND;
    }
    
    public String getDownloadFilePath() {
        return fileItemOperationParser != null ? fileItemOperationParser.getFilePath() : null;
    }
    
    public String getFileType() {
        return fileItemOperationParser != null ? fileItemOperationParser.getContentType() : null;
    }
    
    /**
     * Numeric getters return 0 rather than null when there is no parser.
     */
    public int getFileLength() {
        return fileItemOperationParser != null ? fileItemOperationParser.getContentLength() : 0;
    }
    
    public int getSyncStatus() {
        return fileItemOperationParser != null ? fileItemOperationParser.getSyncStatus() : 0;
    }
    
    public String getServerId() {
        return fileItemOperationParser != null ? fileItemOperationParser.getServerId() : null;
    }
    
    public String getCollectionId() {
        return fileItemOperationParser != null ? fileItemOperationParser.getCollectionId() : null;
    }
    
    public int getFetchStatus() {
        return fileItemOperationParser != null ? fileItemOperationParser.getFetchStatus() : 0;
    }
}
