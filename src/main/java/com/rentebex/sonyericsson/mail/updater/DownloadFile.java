/*
 * Downloads a file over HTTP on a background thread into the app's files directory and reports the
 * outcome through notifications. start creates a Downloader on a new thread. The Downloader first
 * sends a HEAD request to learn the size and gives up if the size is unknown. It then streams a
 * GET body in chunks into the file and checks that the received byte count matches. The worker
 * posts success, failure and progress messages to mHandler, which calls the on* methods; these
 * hand off to the Utils notification helpers. Both cancel and start interrupt a running worker,
 * and the read loop checks that flag between chunks.
 */
package com.rentebex.sonyericsson.mail.updater;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentebex.sonyericsson.mail.updater.util.HttpManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class DownloadFile 
{
    /**
     * Message codes sent from the worker thread to mHandler; handleMessage switches on these and
     * throws for any other value.
     */
    private static final int MSG_DOWNLOAD_SUCCEEDED = 0;
    private static final int MSG_DOWNLOAD_FAILED = 1;
    private static final int MSG_REPORT_PROGRESS = 2;
    
    /**
     * Progress is measured in twentieths of the expected size, and this same maximum is passed to
     * the progress notification.
     */
    private static final int MAX_PROGRESS = 20;
    
    private static String TAG = DownloadFile.class.getSimpleName();
    
    private NotificationManager mNotificationManager;
    private Context mContext;

    /**
     * The current worker. start replaces it and cancel clears it, so isDownloading reads false
     * after cancel even before the old thread has finished.
     */
    private Thread mDownloadThread;
    /**
     * Name used by onDownloadSucceeded; start overwrites it, so it holds the name from the most
     * recent start call.
     */
    private String mDstFilename;
    
    public DownloadFile(Context context, NotificationManager noti) 
    {
        mContext = context;
        
        mNotificationManager = noti;
    }

    /**
     * Raised for download-level failures: unknown size, wrong byte count or interruption. run
     * reports it as a failure like any other exception.
     */
    private static class DownloaderException extends Exception 
    {
        public DownloaderException(String reason) 
        {
            super(reason);
        }
    };

    
    /**
     * Also true for a thread that was created but not yet started, since the NEW state is not
     * TERMINATED.
     */
    public boolean isDownloading()
    {
        if (mDownloadThread != null) 
        {
            return (mDownloadThread.getState() != Thread.State.TERMINATED);
        }
        return false;
    }
    
    /**
     * Interruption is cooperative: downloadStream notices the flag between chunk reads, then
     * aborts the request and the failure reaches the handler.
     */
    public void cancel()
    {
        if (mDownloadThread != null && mDownloadThread.getState() != Thread.State.TERMINATED) 
        {
            mDownloadThread.interrupt();
            mDownloadThread = null;
        }
    }
    
    /**
     * A running worker is interrupted before its replacement is created, so only one Downloader is
     * tracked; the old thread may still post a failure message as it stops.
     */
    public void start(String url, String dataPath, String dstFileName)
    {
        if (mDownloadThread != null) {
            if (mDownloadThread.getState() != Thread.State.TERMINATED) {
                mDownloadThread.interrupt();
                mDownloadThread = null;
            }
            mDownloadThread = null;
        }

        mDstFilename = dstFileName;

        mDownloadThread = new Thread(
                new Downloader(dataPath, url, dstFileName), "Downloader");
        // Priority 4 is one step below Thread.NORM_PRIORITY (5).
        mDownloadThread.setPriority(4);
        mDownloadThread.start();
    }
    
    /**
     * Inner class so it can reach mHandler and mContext of the enclosing object. A new instance is
     * made per start, so mDownloadedSize and mReportedProgress begin at zero each time.
     */
    private class Downloader implements Runnable 
    {
        private long mDownloadedSize;
        private long mTotalExpectedSize;

        private static final int CHUNK_SIZE = 32 * 1024;
        /**
         * A single buffer reused by every read in downloadStream; updateDigest reads the bytes
         * from it.
         */
        byte[] mFileIOBuffer = new byte[CHUNK_SIZE];

        /**
         * The request in flight, kept so an interrupt can abort it; downloadPart resets it to null
         * once the stream is closed.
         */
        private HttpGet mHttpGet;

        private String mUrl;
        private String mDstFileName;
        
        public Downloader(String dataPath, String url, String dstFileName) 
        {
            mUrl = url;
            mDstFileName = dstFileName;
        }

        @Override
        public void run() {
            try {
                // Any exception from the size check or the transfer ends in the catch below and is
                // reported with its stack trace, including a NumberFormatException from a
                // malformed Content-Length. Success is reported only when download returns
                // normally.
                persistantDownload(mUrl, mDstFileName);
                reportSuccess();
            } catch (Exception e) {
                reportFailure(e.toString() + "\n" + Log.getStackTraceString(e));
            } 
        }

        /**
         * The last progress value sent. The first 32 KB chunk of a 1,048,576-byte file gives 0,
         * which equals this starting value, so nothing is posted; the second chunk gives 1 and
         * posts a message.
         */
        private int mReportedProgress;

        private void persistantDownload(String url, String dstFileName)
                throws SocketException, SocketTimeoutException,
                InterruptedIOException, UnknownHostException, SSLException,
                HttpResponseException, ClientProtocolException, IOException, Exception,
                DownloaderException {
            // Download the file.
            mTotalExpectedSize = getSize(url);
            // A missing Content-Length leaves -1, which stops the download before any file is
            // opened.
            if (mTotalExpectedSize == -1) {
                throw new DownloaderException("size error");
            }

            download(url, dstFileName);
        }

        private void reportSuccess() {
            // Send a message to indicate success.
            mHandler.sendMessage(Message.obtain
                    (mHandler, MSG_DOWNLOAD_SUCCEEDED, mDstFileName));
        }

        private void reportFailure(String reason) {
            // Send a message to indicate failure.
            mHandler.sendMessage(Message.obtain
                    (mHandler, MSG_DOWNLOAD_FAILED, reason));
        }

        /**
         * The progress value travels in arg1; arg2 is 0 and obj is not set.
         */
        private void reportProgress(int newProgress) {
            // Report the current progress to the user.
            mHandler.sendMessage(Message.obtain
                    (mHandler, MSG_REPORT_PROGRESS, newProgress, 0));
        }

        private void updateDigest(
                MessageDigest digest, int bytesRead) {
            // A full read can hash the buffer directly; only a short read needs the exact-length
            // copy.
            if (bytesRead == mFileIOBuffer.length) {
                digest.update(mFileIOBuffer);
            } else {
                // The length of the array to be digested must be exactly the
                // number of bytes read from the inputstream.
                byte[] temp = new byte[bytesRead];
                System.arraycopy(mFileIOBuffer, 0, temp, 0, bytesRead);
                digest.update(temp);
            }
        }

        /**
         * Discover the size of a remote file. Returns -1 if size cannot be
         * discovered.
         *
         * @param url The URL of the file
         * @return The size of the file
         * @throws SocketException
         * @throws SocketTimeoutException
         * @throws InterruptedIOException
         * @throws UnknownHostException
         * @throws SSLException
         * @throws HttpResponseException
         * @throws ClientProtocolException
         * @throws IOException
         * @throws Exception
         */
        private long getSize(String url)
                throws SocketException, SocketTimeoutException,
                InterruptedIOException, UnknownHostException, SSLException,
                HttpResponseException, ClientProtocolException, IOException,
                Exception {
            // A HEAD request returns headers only, so the size is learned without transferring the
            // body.
            HttpHead head = new HttpHead(url);
            HttpResponse response = HttpManager.execute(head);

            // Only status 200 is accepted; any other status throws IOException here rather than
            // returning -1.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Unexpected Http status code "
                        + response.getStatusLine().getStatusCode());
            }
            long contentLength = -1;
            Header[] clHeaders = response.getHeaders("Content-Length");
            // Only the first Content-Length header is used, and a non-numeric value throws
            // NumberFormatException.
            if (clHeaders.length > 0) {
                Header clHeader = clHeaders[0];
                contentLength = Long.parseLong(clHeader.getValue());
            }
            return contentLength;
        }

        /**
         * Issues an HTTP GET request to download a file from url. If startOffset
         * > 0 then a "Range" header for the requested range will be added to the
         * request.
         *
         * @param url
         * @param startOffset
         * @param expectedLength
         * @return InputStream from which the file can be read.
         * @throws SocketException
         * @throws SocketTimeoutException
         * @throws InterruptedIOException
         * @throws UnknownHostException
         * @throws SSLException
         * @throws HttpResponseException
         * @throws ClientProtocolException
         * @throws IOException
         * @throws Exception
         */
        private InputStream get(
                String url, long startOffset, long expectedLength)
                throws SocketException, SocketTimeoutException,
                InterruptedIOException, UnknownHostException, SSLException,
                HttpResponseException, ClientProtocolException, IOException,
                Exception {
            // Stored in the field so that downloadStream can abort it if the thread is
            // interrupted.
            mHttpGet = new HttpGet(url);
            int expectedStatusCode = HttpStatus.SC_OK;

            if (startOffset > 0) {
                // Example: startOffset 100 and expectedLength 500 give "bytes=100-499", where the
                // end is inclusive; an expectedLength of -1 leaves the open-ended range
                // "bytes=100-".
                String range = "bytes=" + startOffset + "-";
                if (expectedLength >= 0) {
                    range += (expectedLength - 1);
                }
                Log.i(TAG, "requesting byte range " + range);
                mHttpGet.addHeader("Range", range);
                expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
            }

            HttpResponse response = HttpManager.execute(mHttpGet);

            long skipped = 0;
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != expectedStatusCode) {
                // A server that ignores Range answers 200 with the full body, so the first
                // startOffset bytes are skipped locally to reach the same position.
                if (statusCode == HttpStatus.SC_OK
                        && expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    Log.i(TAG, "Byte range request ignored");
                    skipped = startOffset;
                } else {
                    throw new IOException("Unexpected Http status code "
                            + statusCode + " expected " + expectedStatusCode);
                }
            }

            HttpEntity entity = response.getEntity();
            InputStream input = entity.getContent();
            if (skipped > 0) {
                input.skip(skipped);
            }
            return input;
        }

        /**
         * Download the url to the specified destination.
         *
         * @param src
         * @param dest
         * @throws DownloaderException
         * @throws SocketException
         * @throws SocketTimeoutException
         * @throws InterruptedIOException
         * @throws UnknownHostException
         * @throws SSLException
         * @throws HttpResponseException
         * @throws ClientProtocolException
         * @throws IOException
         * @throws Exception
         */
        private void download(String src, String dest)
                throws DownloaderException, SocketException,
                SocketTimeoutException, InterruptedIOException,
                UnknownHostException, SSLException, HttpResponseException,
                ClientProtocolException, IOException, Exception {

            // Closing in finally releases the file even when the transfer throws; a partially
            // written file is left on disk.
            FileOutputStream os = openOutput(dest, false);
            try {
                // Offset 0 means no Range header is sent, and a null digest means the bytes are
                // not hashed.
                downloadPart(src, os, 0, mTotalExpectedSize, null);
            } finally {
                os.close();
            }
        }

        /**
         * @param src
         * @param os
         * @param startOffset
         * @param expectedLength
         * @param digest
         * @throws SocketException
         * @throws SocketTimeoutException
         * @throws InterruptedIOException
         * @throws UnknownHostException
         * @throws SSLException
         * @throws HttpResponseException
         * @throws ClientProtocolException
         * @throws IOException
         * @throws Exception
         * @throws DownloaderException
         */
        private void downloadPart(String src, FileOutputStream os,
                long startOffset, long expectedLength, MessageDigest digest)
                throws SocketException, SocketTimeoutException,
                InterruptedIOException, UnknownHostException, SSLException,
                HttpResponseException, ClientProtocolException, IOException,
                Exception,
                DownloaderException {
            // A negative expectedLength means the length is unknown, which turns off the
            // byte-count check below.
            boolean lengthIsKnown = expectedLength >= 0;

            if (startOffset < 0) {
                throw new IllegalArgumentException(
                        "Negative startOffset:" + startOffset);
            }
            if (lengthIsKnown && startOffset > expectedLength) {
                throw new IllegalArgumentException(
                        "startOffset > expectedLength" + startOffset +
                        " " + expectedLength);
            }

            InputStream input = get(src, startOffset, expectedLength);
            try {
                long bytesRead = downloadStream(input, os, digest);
                if (lengthIsKnown) {
                    // Example: offset 0 with an expected length of 1,048,576 requires exactly
                    // 1,048,576 bytes; a shorter or longer body throws DownloaderException.
                    long expectedBytesRead = expectedLength - startOffset;
                    if (expectedBytesRead != bytesRead) {
                        Log.e(TAG, "Bad file transfer from server: " + src
                                + " Expected " + expectedBytesRead
                                + " Received " + bytesRead);
                        throw new DownloaderException(
                                "Incorrect number of bytes received from server");
                    }
                }
            } finally {
                // The input is closed in finally, so the connection's stream is released whether
                // the copy succeeded or failed.
                input.close();
                mHttpGet = null;
            }
        }

        /**
         * Open the destination file for writing.
         *
         * @param dest
         * @param append
         * @throws FileNotFoundException
         */
        private FileOutputStream openOutput(String dest, boolean append)
          throws FileNotFoundException, DownloaderException {
            // Context.openFileOutput creates the file by name in the app's files directory with
            // world-readable permission bits; without MODE_APPEND an existing file of that name is
            // truncated.
            return mContext.openFileOutput(dest, Context.MODE_WORLD_READABLE);
        }


        /**
         * @param input
         * @param os
         * @param digest
         * @throws DownloaderException
         * @throws IOException
         */
        private long downloadStream(
                InputStream input,
                FileOutputStream os, MessageDigest digest)
                throws DownloaderException, IOException {
            long totalBytesRead = 0;
            // Thread.interrupted clears the flag while testing it. The test runs only between
            // reads, so a read that is blocked delays cancellation until it returns.
            while (!Thread.interrupted()) {
                int bytesRead = input.read(mFileIOBuffer);
                // -1 marks the end of the stream; downloadPart compares the returned total with
                // the expected length.
                if (bytesRead < 0) {
                    return totalBytesRead;
                }
                if (digest != null) {
                    updateDigest(digest, bytesRead);
                }
                totalBytesRead += bytesRead;
                os.write(mFileIOBuffer, 0, bytesRead);
                mDownloadedSize += bytesRead;
                // Example: with 1,048,576 bytes expected and 65,536 downloaded, 20 × 65,536 /
                // 1,048,576 = 1 after integer division. Math.max(1, …) prevents a division by zero
                // for a zero-length file.
                int progress =
                        (int)Math.min(
                                mTotalExpectedSize,
                                (MAX_PROGRESS * mDownloadedSize) /
                                Math.max(1, mTotalExpectedSize));
                if (progress != mReportedProgress) {
                    mReportedProgress = progress;
                    reportProgress(progress);
                }
            }
            Log.i(TAG, "downloader thread interrupted.");
            // Aborting the GET closes the connection. The exception then travels up to run, which
            // reports the failure.
            mHttpGet.abort();
            throw new DownloaderException("Thread interrupted");
        }
    }
    
    /**
     * Handler() binds to the Looper of the thread that constructs DownloadFile, so the on*
     * callbacks run there rather than on the worker.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_SUCCEEDED:
                    onDownloadSucceeded();
                    break;
                    
                case MSG_DOWNLOAD_FAILED:
                    onDownloadFailed((String)msg.obj);
                    break;
                    
                case MSG_REPORT_PROGRESS:
                    onReportProgress(msg.arg1);
                    break;
                    
                default:
                    throw new IllegalArgumentException(
                        "Unknown message id " + msg.what);
            }
        }
    };
    
    protected void onDownloadSucceeded() 
    {
        // mDstFilename is read when the message is handled, so it names the file from the latest
        // start call.
        Utils.notificationForSuccess(
                mNotificationManager, mContext, mDstFilename);
    }
    
    protected void onReportProgress(int progress) 
    {
        // MAX_PROGRESS is passed as the maximum so the notification scale matches the twentieths
        // computed in downloadStream.
        Utils.notificationForProgress(
                mNotificationManager, mContext, MAX_PROGRESS, progress);
    }

    protected void onDownloadFailed(String msg) 
    {
        Utils.notificationForFail(mNotificationManager, mContext);
    }
}
