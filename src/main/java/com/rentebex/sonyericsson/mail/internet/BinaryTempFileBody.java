package com.rentebex.sonyericsson.mail.internet;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.rentebex.sonyericsson.mail.Body;
import com.rentebex.sonyericsson.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A body kept base64 encoded in a temporary file, so a parsed message need not hold its parts in
 * memory. getInputStream gives the decoded content once: closing that stream deletes the file.
 */
public class BinaryTempFileBody implements Body {

    private static File sTempDirectory;

    private final File mFile;

    /**
     * Where the files of bodies parsed from now on go; null is the system's temporary folder.
     */
    public static void setTempDirectory(File directory) {
        sTempDirectory = directory;
    }

    /**
     * Stores the decoded content read from in; in is not closed.
     */
    BinaryTempFileBody(InputStream in) throws IOException {
        mFile = File.createTempFile("body", null, sTempDirectory);
        Base64OutputStream out = new Base64OutputStream(new FileOutputStream(mFile), Base64.CRLF);
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
        }
    }

    public InputStream getInputStream() throws MessagingException {
        try {
            return new BinaryTempFileInputStream(mFile);
        } catch (IOException e) {
            throw new MessagingException("Unable to open body " + mFile, e);
        }
    }

    /**
     * Writes the content base64 encoded.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = new FileInputStream(mFile);
        try {
            IOUtils.copy(in, out);
        } finally {
            in.close();
        }
    }
}
