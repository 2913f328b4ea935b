package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase.EASCommand;
import com.rentebex.sonyericsson.mail.engine.protocol.other.FileItemOperationParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Parses the ItemOperations fetch response during construction and saves the file through the
 * parser into attachmentFolder. The getters only report what the parser recorded.
 */
public class ResponseFileItemOperations extends EASResponseWithBinaryBody{

    public static final EASCommand COMMAND = EASCommand.ITEM_OPERATIONS;
    
    private FileItemOperationParser fileItemOperationParser;
    
    public ResponseFileItemOperations(String attachmentFolder, HttpResponse response) throws WbxmlException,
            HttpResponseException {
        super(response);
        // Parsing runs only for a nonzero content length. Otherwise the parser is never created,
        // so the getters and toString need a nonzero-length response.
        if (getContentLength() != 0) {
            try {
                // Only an exact "gzip" content encoding is decompressed. Any other encoding is
                // read as-is.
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
                    // A false result from parse() becomes a WbxmlException, as I/O and
                    // out-of-memory failures do.
                    throw new WbxmlException("parse fail");
                }
            } catch (IOException e) {
                throw new WbxmlException(e);
            } catch (OutOfMemoryError e) {
                throw new WbxmlException(e);
            } finally {
                // The entity is consumed whether parsing succeeded or failed. Errors from
                // consuming are dropped, so they never replace the exception already being thrown.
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

    @Override
    public String toString() {
        // A null path or type is shown as "none".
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
        return fileItemOperationParser.getFilePath();
    }
    
    public String getFileType() {
        return fileItemOperationParser.getContentType();
    }
    
    public int getFileLength() {
        return fileItemOperationParser.getContentLength();
    }
    
    public int getSyncStatus() {
        return fileItemOperationParser.getSyncStatus();
    }
    
    public String getServerId() {
        return fileItemOperationParser.getServerId();
    }
    
    public String getCollectionId() {
        return fileItemOperationParser.getCollectionId();
    }
    
    public int getFetchStatus() {
        return fileItemOperationParser.getFetchStatus();
    }
}
