package com.rentebex.sonyericsson.mail.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.rentebex.sonyericsson.mail.platform.EasLocalFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands local files (S/MIME parts, .eml attachments, UNC downloads) to viewers as content Uris.
 * The Uri path is the file's absolute path, so getPath() and getLastPathSegment() give the path and
 * the file name; the mime type rides along as a query parameter. Files are served read-only.
 */
public class EasLocalFileProvider extends ContentProvider {

    private static final String MIME_TYPE = "mimeType";

    /**
     * For example "/sdcard/a b.p12" and "pkcs" give
     * content://com.rentebex.sonyericsson.mail.providers.localfile/sdcard/a%20b.p12?mimeType=pkcs.
     * A null mime type is left out, and getType then guesses it from the file extension.
     */
    public static Uri constructRawUri(String path, String mimeType) {
        Uri.Builder builder = EasLocalFile.CONTENT_URI.buildUpon().path(path);
        if (mimeType != null) {
            builder.appendQueryParameter(MIME_TYPE, mimeType);
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = uri.getQueryParameter(MIME_TYPE);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
        }
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(uri.getPath());
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
