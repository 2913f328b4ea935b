package com.rentebex.sonyericsson.mail.engine.protocol.other;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlHelper;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Streams the WBXML response of a fetch without building a document. The MIME data, or the data of
 * a body, goes straight to a file (a cache file here); statuses, ids and sizes are kept. A Status
 * directly under Fetch is the fetch status, any other the sync status; missing ones read as 1
 * once their Collection or Fetch has started.
 */
public class MimeParser {
    private final InputStream mIn;
    private final Context mContext;
    private File mFile;
    private boolean mReachedEOF;
    private int mMimeSize;
    private int mMimeTruncated;
    private int mSyncStatus;
    private int mFetchStatus;
    private String mServerId;
    private String mCollectionId;
    private String mContentType;

    public MimeParser(InputStream in, Context context) {
        mIn = in;
        mContext = context;
    }

    /** The file the data is written to. */
    protected File createFile() throws IOException {
        return File.createTempFile("mime", null, mContext.getCacheDir());
    }

    /**
     * Reads the whole response. Returns false when it is not well formed. A stream that ends
     * inside the data keeps what came and sets hasReachedEOF.
     */
    public boolean parse() throws IOException {
        WbxmlHelper.WbxmlParser parser = (WbxmlHelper.WbxmlParser) WbxmlHelper.createParser(false);
        ArrayList<String> path = new ArrayList<String>();
        try {
            parser.setInput(mIn, null);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.END_TAG) {
                    path.remove(path.size() - 1);
                } else if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                    path.add(name);
                    if (name.equals("Collection")) {
                        mSyncStatus = 1;
                    } else if (name.equals("Fetch")) {
                        mFetchStatus = 1;
                    } else if (name.equals("Status")) {
                        if (parent.equals("Fetch")) {
                            mFetchStatus = number(parser.nextText());
                        } else {
                            mSyncStatus = number(parser.nextText());
                        }
                    } else if (name.equals("ServerId") && parent.equals("Fetch")) {
                        mServerId = parser.nextText();
                    } else if (name.equals("CollectionId") && parent.equals("Fetch")) {
                        mCollectionId = parser.nextText();
                    } else if (name.equals("ContentType")) {
                        mContentType = parser.nextText();
                    } else if (name.equals("MIMESize") || name.equals("EstimatedDataSize")) {
                        mMimeSize = number(parser.nextText());
                    } else if (name.equals("MIMETruncated") || name.equals("Truncated")) {
                        mMimeTruncated = number(parser.nextText());
                    } else if (name.equals("MIMEData") || name.equals("Data")) {
                        mFile = createFile();
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(mFile));
                        try {
                            // ItemOperations sends file data as base64 text; the file keeps it so,
                            // as its readers open it with BinaryTempFileInputStream, which decodes.
                            parser.copyText(out, false);
                        } catch (EOFException e) {
                            mReachedEOF = true;
                            return true;
                        } finally {
                            out.close();
                        }
                    }
                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                        path.remove(path.size() - 1);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            return false;
        }
        return true;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The path of the file holding the data, or null when the response had none. */
    public String getMimeData() {
        return (mFile != null) ? mFile.getAbsolutePath() : null;
    }

    public int getMimeSize() {
        return mMimeSize;
    }

    public int getMimeTruncated() {
        return mMimeTruncated;
    }

    public boolean hasReachedEOF() {
        return mReachedEOF;
    }

    public int getSyncStatus() {
        return mSyncStatus;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public int getFetchStatus() {
        return mFetchStatus;
    }

    public String getContentType() {
        return mContentType;
    }

    /** The number of bytes written to the file. */
    public int getContentLength() {
        return (mFile != null) ? (int) mFile.length() : 0;
    }
}
