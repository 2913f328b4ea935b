package com.rentebex.sonyericsson.mail.smime.installer;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the S/MIME key store.
 */
public class Util {
    private static final String TAG = "CertInstaller.Util";

    /** The whole file, or null when it cannot be read. */
    public static byte[] readFile(File file) {
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file + ": " + e);
            return null;
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * The object serialized in the bytes (the CA certificate file holds an ArrayList of DER
     * encoded certificates), or null when they hold none.
     */
    public static Object fromBytes(byte[] bytes) {
        try {
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (Exception e) {
            Log.w(TAG, "cannot read object: " + e);
            return null;
        }
    }
}
