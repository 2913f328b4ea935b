/*
 * Downloads a document named by a link id through an ItemOperations Fetch, saves it in the default
 * account's attachment directory under the link's last path segment, and records the outcome
 * against an item id through EasSettings.UNCManager. makeupEASCommand builds the request and also
 * stores the account that handleResponse later reads, so the two must run in that order.
 * handleResponse copies the downloaded file into a temporary file, encrypting it when the MIME
 * type calls for that. It then renames the copy to a free, checked name inside the attachment
 * directory.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.PasswordElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.RangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.UserNameElement;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.internet.BinaryTempFileInputStream;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class FetchUNCJob extends CancelableJob  {
    private static final String TAG = FetchUNCJob.class.getSimpleName();
    /**
     * Key under which updateFetchUNCfile writes the outcome at the end of handleResponse.
     */
    private long mItemId;
    /**
     * Link id sent in the Fetch request; its last URI path segment also becomes the saved file
     * name.
     */
    private String mValue;
    /**
     * Stays null until makeupEASCommand runs; handleResponse and both private helpers read the
     * attachment directory from it.
     */
    private Account mAccount;
    private final AccountInfo mInfo;
    /**
     * Optional credentials; when the check in makeupEASCommand passes they go into the Fetch
     * options, otherwise the options stay null.
     */
    private String mUserName;
    private String mPassword;

    FetchUNCJob(final Context context, final long itemId, final String value, final String username, final String password) {
        super(context);
        this.mItemId = itemId;
    	this.mValue = value;
        this.mAccount = null;
    	this.mInfo = new AccountInfo(context);
    	this.mUserName = username;
    	this.mPassword = password;
    	
    }

    @Override
    protected EASCommandBase makeupEASCommand(final boolean tmpFolderEnabled)
    throws IllegalArgumentException, EASClientException, EASVersionException,
    PolicyException, MalformedURLException, ProtocolException,
    ClientProtocolException, HttpResponseException, SSLException,
    UnknownHostException, SocketException, SocketTimeoutException,
    InterruptedIOException, IOException, Account.AccountNotReadyException,
    Mailbox.MailboxNotReadyException, Exceptions.StorageNotReadyException{

        // Checks storage first, so no request is built or sent while the SD card is not mounted.
        if(!Utils.isSdCardMounted()){
            throw new Exceptions.StorageNotReadyException();
        }

    	if (this.mValue == null) {
            throw new IllegalArgumentException("Value should not be NULL.");
        }

        // Assigned here rather than in the constructor; handleResponse relies on this assignment
        // having happened.
        this.mAccount = Account.getDefault(mContext);
        FetchElement[] fetch = new FetchElement[1];
        OptionsElement opt = null;
        if(!TextUtils.isEmpty(this.mUserName) && !TextUtils.isEmpty(this.mUserName)){
        	// Credentials travel in the Fetch options together with a range element; without them
        	// the Fetch carries no options at all.
        	opt = new OptionsElement(null, new RangeElement(0,99), UserNameElement.createInstance(this.mUserName), PasswordElement.createInstance(this.mPassword), null, null, null, null);
        }
        fetch[0] = new FetchElement(new LinkIdElement(this.mValue), opt);

        ItemOperationsElement ope = new ItemOperationsElement(fetch);
        String attachmentFolder = this.mAccount.getAttachmentDirPath();

        final CommandFileItemOperations cmd = new CommandFileItemOperations(
                mContext, Account.getDefault(mContext).getProperties(tmpFolderEnabled), ope, attachmentFolder, null);

        return cmd;
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
    throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        Assert.assertNotNull(response);
        String logicalName="";
        // For a link ending in /docs/report.txt this gives report.txt; a link with no path gives
        // null, which the isEmpty check below rejects.
        String title = Uri.parse(this.mValue).getLastPathSegment();
        logicalName = title;
        long length = -1L;
        InputStream in = null;
        FileOutputStream out =null;
        String localPath="";
        File tmpFile = null;


        try {
            final ResponseFileItemOperations fileResponse = (ResponseFileItemOperations)response;
            int fetchStatus = fileResponse.getFetchStatus();
            String tmpPath = fileResponse.getDownloadFilePath();
            String tmpContentType = fileResponse.getFileType();
            // A missing content type falls back to a generic binary type, so getMimeType always
            // receives a value.
            if(tmpContentType ==null){
                tmpContentType = "application/octet-stream";
            }

            // Only a successful fetch status with a download path is accepted; any other result
            // raises EASResponseException, which the generic catch below wraps in
            // EASClientException.
            if(fetchStatus == StatusElement.SUCCESS.enumValue() && tmpPath !=null){

                File ftmpFile = new File(tmpPath);
                if(ftmpFile.exists()){
                    in = new BinaryTempFileInputStream( ftmpFile);
                }else{
                    throw new EASResponseException("Failed to get attachement file.");
                }
            }else{
                throw new EASResponseException("Failed to get attachement file.");
            }

            if(TextUtils.isEmpty(logicalName)){
                throw new IOException("Failed a build display name.");
            }
            // The MIME type decides below whether the saved copy is encrypted.
            String mimetype = FetchAttachmentJob.getMimeType(tmpContentType, logicalName);
            localPath = this.mAccount.getAttachmentDirPath()+"/"+logicalName;

            if(TextUtils.isEmpty(localPath)){
                throw new IOException("Failed a build localPath.");
            }
            File storageFile = new File(mAccount.getAttachmentDirPath());
            if (!storageFile.exists()) {
                storageFile.mkdirs();
            }

            try {
                // The copy is first written to a temporary file in the attachment directory, so a
                // failed copy leaves nothing under the final name.
                tmpFile= File.createTempFile("att", null, storageFile);
            }catch (IOException e) {
                throw new EASClientException(e);
            }

            out = new FileOutputStream(tmpFile);

            if(out !=null){
                try{
                    if(FetchAttachmentJob.checkUseEnCryptionStorage(mimetype)){
                        DataEncryption.encodeFileData(in, out);
                    }else{
                        FetchAttachmentJob.copyLarge(in, out);
                    }

                } catch (IOException e) {
                    // Any write failure during the copy is reported as low storage; the finally
                    // block still flushes and closes both streams.
                    throw new Exceptions.StorageLowException();
                }finally{
                    out.flush();
                    out.close();
                    in.close();
                    in = null;
                }
                File destFile = new File(localPath);
                // An existing file is never overwritten; getNewFileName picks a numbered name
                // instead.
                if(destFile.exists()){
                    localPath = this.getNewFileName(logicalName);
                    destFile = new File(localPath);
                }
                // Rejects names such as ../x, whose canonical path falls outside the attachment
                // directory, before anything is moved.
                if(!isInsideAttachmentDir(destFile)){
                    throw new IOException("Invalid file name.");
                }
                if(!tmpFile.renameTo(destFile)){
                    //fail to the rename
                    throw new IOException("Renaming failed.");
                }
                // A zero length is treated below the same as a failure.
                length = destFile.length();

            }

        } catch (Exceptions.StorageLowException e) {
            // Rethrown unchanged so the generic catch below does not wrap it.
            throw e;
        } catch (Exception e) {
            // Every other failure, including the EASResponseException and IOException thrown
            // above, reaches the caller as EASClientException, and the status update below is
            // skipped.
            throw new EASClientException(e);
        } finally {
            if (in != null){
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            // Removes the temporary file after a failure; after a successful rename the old path
            // no longer exists, so nothing is deleted.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        try{

            // A positive length records the saved path, name and size; otherwise path and name are
            // cleared and the size is set to -1.
            if(length >0){
                EasSettings.UNCManager.updateFetchUNCfile(mContext, this.mItemId, localPath
                        ,logicalName, length, 2
                        ,0);
            }else{
                EasSettings.UNCManager.updateFetchUNCfile(mContext,
                        this.mItemId, null, null,
                        -1L, 0, 0);
            }

        }  catch (Exception e) {
            throw new EASClientException(e);
        }finally{
            if (in != null){
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returned whenever no exception escaped, whether or not a positive length was recorded.
        return 1;

    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links; the separator is
     * appended so that a base of /a/att does not accept /a/attx/f.
     */
    private boolean isInsideAttachmentDir(File file) throws IOException {
        String base = new File(this.mAccount.getAttachmentDirPath()).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Counts up from 1 and returns the first candidate path that does not exist.
     */
    private String getNewFileName(String filename){
        // e.g. report.txt -> report(1).txt, report(2).txt, ...
        String localPath="";
        File file=null;
        int i=1;
        do{
            int index = filename.lastIndexOf('.');
            String s;
            // A dot at index 0, as in .profile, is not taken as an extension and gives
            // .profile(1); a name without any dot gets the number appended at the end.
            if(index >0){
                s = filename.substring(0, index) +"("+String.valueOf(i)+")"+filename.substring(index);
            }else{
                s = filename +"("+String.valueOf(i)+")";
            }
            localPath = this.mAccount.getAttachmentDirPath()+"/"+s;
            file = new File(localPath);
            i++;
        } while(file.exists());
        return localPath;

    }

}
