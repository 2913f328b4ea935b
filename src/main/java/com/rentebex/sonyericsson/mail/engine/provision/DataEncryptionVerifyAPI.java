/*
 * Resolves an attachment path from one of three input forms and decrypts that file into a temp
 * file in the external cache directory, keeping its extension. It returns the temp path, or the
 * resolved path when decryption writes nothing or throws. DataEncryption calls it only on API
 * level 8 or later and catches VerifyError around the call; an unknown path type returns null.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataEncryptionVerifyAPI {

    private static final boolean SHOW_LOG = false;

    private static final String TAG = "ENCRYPTION";

    public static String getDecryptAttachment(Context context, int filePathType, Uri contentUri,
            String filename) {

        String path = null;

        switch (filePathType) {
            case DataEncryption.PATH_TYPE_FILE_NAME:
                path = filename;
                break;

            case DataEncryption.PATH_TYPE_CONTENT_URI:
                path = contentUri.getPathSegments().get(0);
                break;

            case DataEncryption.PATH_TYPE_FILE_URI:
                path = contentUri.getPath();
                break;

            default:
                return null;
        }

        File inputFile = new File(path);
        File f = null;
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(inputFile);

            // Example: "/sdcard/a.pdf" gives ".pdf"; with no dot the suffix is null, and
            // createTempFile then uses ".tmp".
            int dot = path.lastIndexOf(".");
            String suffix = dot >= 0 ? path.substring(dot) : null;
            f = File.createTempFile("temp", suffix, context.getExternalCacheDir());
            out = new FileOutputStream(f);

            DataEncryption.decodeFileData(in, out);

            // An empty temp file means nothing was decoded, so the original path is kept.
            if (f != null && f.length() > 0 && !TextUtils.isEmpty(f.getPath())) {
                path = f.getPath();
            }
        } catch (Exception ex) {
            // fall back to the original path
        } finally {
            // Both streams are closed on every path; close errors are ignored and do not change
            // the returned path.
            try {
                if (in != null)
                    in.close();

                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
            }
        }

        return path;
    }
}
