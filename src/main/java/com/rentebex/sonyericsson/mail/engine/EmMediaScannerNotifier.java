package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Connect to the MediaScanner and notify it that a new file has been downloaded.
 */
public class EmMediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * The connection is owned here: it is created on each start and released by clear().
     */
    private Context mContext;
    private MediaScannerConnection mConnection;
    private File mFile;
    private EmMediaScanCompleteListener mMediaScanCompleteListener = null;
    private Object mUserData;
    private boolean mCleared = false;

    public interface EmMediaScanCompleteListener {
        void onScanComplete(String path, Uri uri, Object userData);
    }

    public EmMediaScannerNotifier(Context context, File file,
            EmMediaScanCompleteListener listener, Object userData) {
        mContext = context;
        mMediaScanCompleteListener = listener;
        mUserData = userData;
        startMediaScannerNotifier(file);
    }

    public EmMediaScannerNotifier(Context context, String filePath,
            EmMediaScanCompleteListener listener, Object userData) {
        mContext = context;
        mMediaScanCompleteListener = listener;
        mUserData = userData;
        startMediaScannerNotifier(filePath);
    }

    /**
     * Connecting is asynchronous. The scan itself starts later, in onMediaScannerConnected, and it
     * reads mFile at that point.
     */
    public void startMediaScannerNotifier(File file) {
        mFile = file;
        // Start the MediaScanner service
        mConnection = new MediaScannerConnection(mContext, this);
        mConnection.connect();
    }

    public void startMediaScannerNotifier(String filePath) {
        startMediaScannerNotifier(new File(filePath));
    }

    /**
     * Runs once the scanner service is bound. mFile must still be set, so clear() has to come
     * after this callback, not before it.
     */
    @Override
    public void onMediaScannerConnected() {
        // Once we know the MediaScanner service has been connected, tell it to scan the downloaded
        // file
        mConnection.scanFile(mFile.getAbsolutePath(), null);
    }

    /**
     * clear() runs before the listener, so isComplete() is already true inside onScanComplete.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Once the scan is completed, we should disconnect from the service (no leaks allowed...)
        clear();
        if (mMediaScanCompleteListener != null) {
            mMediaScanCompleteListener.onScanComplete(path, uri, mUserData);
        }
    }

    /**
     * Can be called more than once. It disconnects only while connected, but always drops the
     * references.
     */
    public void clear() {
        if (mConnection != null && mConnection.isConnected()) {
            mConnection.disconnect();
        }
        mConnection = null;
        mFile = null;
        mContext = null;
        mCleared = true;
    }

    /**
     * True after any clear(), including a manual one, so it does not prove the scan finished.
     */
    public boolean isComplete() {
        return mCleared;
    }
}
