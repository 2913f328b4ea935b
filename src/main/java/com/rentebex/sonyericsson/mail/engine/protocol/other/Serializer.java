package com.rentebex.sonyericsson.mail.engine.protocol.other;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streaming WBXML writer to a file. Tags are given as ids, (code page << 6) | token, of
 * WbxmlHelper's code pages.
 */
public class Serializer {
    private final OutputStream mOut;
    private final WbxmlHelper.WbxmlSerializer mWriter = new WbxmlHelper.WbxmlSerializer();

    public Serializer(File file) throws IOException {
        mOut = new BufferedOutputStream(new FileOutputStream(file));
        mWriter.setOutput(mOut, null);
        mWriter.startDocument(null, null);
    }

    /** Opens an element; end() closes it. */
    public Serializer start(int id) throws IOException {
        mWriter.start(id);
        return this;
    }

    public Serializer end() throws IOException {
        mWriter.end();
        return this;
    }

    /** Writes an empty element. */
    public Serializer tag(int id) throws IOException {
        mWriter.start(id);
        mWriter.end();
        return this;
    }

    /** Writes an element holding value as text; a null value writes nothing. */
    public Serializer data(int id, String value) throws IOException {
        if (value != null) {
            mWriter.start(id);
            mWriter.text(value);
            mWriter.end();
        }
        return this;
    }

    /** Writes an element holding the bytes of file as opaque data. */
    public Serializer dataFile(int id, File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            mWriter.start(id);
            mWriter.opaque(in, file.length());
            mWriter.end();
        } finally {
            in.close();
        }
        return this;
    }

    /** Closes the open elements and the file. */
    public void done() throws IOException {
        try {
            mWriter.endDocument();
        } finally {
            mOut.close();
        }
    }
}
