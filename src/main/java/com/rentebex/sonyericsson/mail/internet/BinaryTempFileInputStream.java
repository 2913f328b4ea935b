package com.rentebex.sonyericsson.mail.internet;

import android.util.Base64InputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads a temporary file through a base64 stream and deletes the file when closed.
 */
public class BinaryTempFileInputStream extends FilterInputStream {

    /**
     * The file that close() deletes once the stream over it is closed.
     */
    private File mFile;

    public BinaryTempFileInputStream(File file) throws FileNotFoundException {
        super(new Base64InputStream(new FileInputStream(file), 0));
        mFile = file;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before the delete so no open handle remains on the file. The result
        // of delete() is not checked.
        super.close();
        if (mFile.exists()) {
            mFile.delete();
        }
    }
}
