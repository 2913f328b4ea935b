/*
 * Turns incoming S/MIME mail into readable content through native CMS routines and stores the
 * result on the message row. parse copies the mail into a temp file, wrapping it in enveloped-data
 * headers unless it is an NDR. It then tries decryption with the installed PEM, then signature
 * verification, retrying verification once after generateEMLFile rewraps the data when the native
 * layer reports ERR_ASN1_GET_ERROR_TOO_LONG. The resulting stream is parsed into an Email whose
 * body and attachment bit are written through the nested Message helper. parse records outcomes in
 * two instance fields that updateFlags turns into smime_flags, so updateFlags belongs after parse
 * on the same instance.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.rentebex.sonyericsson.mail.Body;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.internet.BinaryTempFileBody;
import com.rentebex.sonyericsson.mail.internet.MimeMessage;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.viewer.model.Email;
import com.rentebex.sonyericsson.mail.viewer.model.EmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.io.IOUtils;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

@SuppressWarnings("unused")
public class NativeSMIME {

    private static final boolean SMIME_DEBUG = false;

    /**
     * Native calls return these codes: SUCCESS and SUCESS_GET_CERT are non-negative and every
     * failure is negative; parse accepts either non-negative code as a verified signature.
     */
    public static final int SUCCESS = 0;
    public static final int SUCESS_GET_CERT = 1;
    public static final int ERR_LOAD_CERTIFICATE = -1;
     public static final int ERR_LOAD_PRIVATE_KEY = -2;
     public static final int ERR_IO_EXCEPTION = -3;
     public static final int ERR_LOAD_SMIME_DATA = -4;
     public static final int ERR_DECRYPTING_CMS_USING_PRIVATE_KEY = -5;
     public static final int ERR_DECRYPTING_CMS_STRUCTURE = -6;
     public static final int ERR_BIO_EXCEPTION = -7;
     public static final int ERR_READ_PEM = -8;
     public static final int ERR_SMIME_READ_CMS = -9;
     public static final int ERR_CMS_DECRYPT = -10;
     public static final int ERR_X509_STROE_ADD = -11;
     public static final int ERR_CMS_VERIFY = -12;
     public static final int ERR_CMS_GET_CERTS = -13;
     public static final int ERR_READING_PKCS12 = -14;
     public static final int ERR_PARSING_PKCS12 = -15;
     public static final int ERR_CMS_SIGN = -16;
     public static final int ERR_SMIME_WRITE_CMS = -17;
     public static final int ERR_CMS_ENCRYPT = -18;
     public static final int ERR_CERT_BIO_EXCEPTION = -19;
     public static final int ERR_PEM_READ_X509 = -20;
     public static final int ERR_SK_X509_PUSH = -21;
     public static final int ERR_UNKNOWN = -22;
     public static final int ERR_NO_MIMEFILE = -23;
     public static final int ERR_UNKNOWN_ENCRYPTION_PROTOCOL = -24;
     public static final int ERR_NOT_SUPPORTED_COMPRESSED_MESSAGE = -25;
     public static final int ERR_LOAD_LIB_SYSTEM_LIB_CRYPTO = -26;
     public static final int ERR_ASN1_GET_ERROR_TOO_LONG = -30;
     public static final int ERR_MIME_PARSER = -31;
     public static final int ERR_NO_MATCHING_RECIPIENT = -29;

    static {
        // Binds the native methods below when the class is initialized; if the library cannot be
        // loaded, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("moxiersmime");
    }

    /**
     * Maps thirteen error codes to their constant names for logging; any other value, SUCCESS
     * included, falls to the default, e.g. -22 gives "SMIME ERR:-22".
     */
    public static String getErrStatus(int errStatus){
        String errStr;
        switch (errStatus){
            case ERR_BIO_EXCEPTION: errStr="ERR_BIO_EXCEPTION"; break;
            case ERR_READ_PEM: errStr="ERR_READ_PEM"; break;
            case ERR_SMIME_READ_CMS: errStr="ERR_SMIME_READ_CMS"; break;
            case ERR_CMS_DECRYPT: errStr="ERR_CMS_DECRYPT"; break;
            case ERR_X509_STROE_ADD: errStr="ERR_X509_STROE_ADD"; break;
            case ERR_CMS_VERIFY: errStr="ERR_CMS_VERIFY"; break;
            case ERR_CMS_GET_CERTS: errStr="ERR_CMS_GET_CERTS"; break;
            case ERR_READING_PKCS12: errStr="ERR_READING_PKCS12"; break;
            case ERR_PARSING_PKCS12: errStr="ERR_PARSING_PKCS12"; break;
            case ERR_CMS_SIGN: errStr="ERR_CMS_SIGN"; break;
            case ERR_SMIME_WRITE_CMS: errStr="ERR_SMIME_WRITE_CMS"; break;
            case ERR_CMS_ENCRYPT: errStr="ERR_CMS_ENCRYPT"; break;
            case ERR_PEM_READ_X509: errStr="ERR_PEM_READ_X509"; break;
            default: errStr = "SMIME ERR:"+errStatus;
        }
        return errStr;
    }

    /**
     * Builds a per-message name from the row id, e.g. rid 42 gives "42_smime".
     */
    public static String makeFileName(long rid) {
        String tempFileName = rid + "_smime";
        return tempFileName;
    }

    /**
     * Rewrites workFile in place as a MIME part declaring base64 signed-data: it parses the file's
     * current content with MimeMessage, then writes fixed headers followed by the base64 of the
     * parsed body into the same file. Returns false when the body is null or any exception occurs;
     * parse calls it to retry verification once.
     */
    public boolean generateEMLFile(Context context, File workFile) {

        boolean result = false;
        OutputStreamWriter writer = null;
        InputStream bufferedIn = null;
        InputStream fileIn = null;

        BufferedOutputStream bufferedOutputStream = null;

        try {
            // Large bodies parsed by MimeMessage are buffered by BinaryTempFileBody into the app
            // cache directory.
            BinaryTempFileBody.setTempDirectory(context.getCacheDir());
            fileIn = new FileInputStream(workFile);
            MimeMessage message = new MimeMessage(fileIn);
            Body body = message.getBody();
            if (body == null) {
                return false;
            }

            // Opening this stream truncates workFile, which is both the source parsed above and
            // the destination of the rewrite.
            FileOutputStream fileout = new FileOutputStream(workFile);
            bufferedOutputStream = new BufferedOutputStream(fileout, 1024);
            writer = new OutputStreamWriter(bufferedOutputStream);

            StringBuffer buff = new StringBuffer();
            buff.append("MIME-Version: 1.0\r\n");
            buff
                    .append("Content-Disposition: attachment; filename=\"smime.p7m\"\r\n");
            buff
                    .append("Content-Type: application/x-pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n");
            buff.append("Content-Transfer-Encoding: base64\r\n\r\n");

            writer.append(buff.toString());
            // Headers are flushed through the writer before the base64 bytes go straight into
            // bufferedOutputStream, so they land in the file ahead of the encoded body.
            writer.flush();

            bufferedIn = body.getInputStream();

            // NO_CLOSE keeps the underlying stream open for the trailing CRLF
            Base64OutputStream out = new Base64OutputStream(bufferedOutputStream, Base64.CRLF|Base64.NO_CLOSE);
            IOUtils.copy(bufferedIn, out);
            // Closing the encoder writes its last padded block before the trailing CRLF below.
            out.close();
            writer.write('\r');
            writer.write('\n');
            writer.flush();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                // Closing the writer also closes bufferedOutputStream and the file stream beneath
                // it.
                if (writer != null)
                    writer.close();
            } catch (IOException e) {

            }
            try {
                if (bufferedIn != null)
                    bufferedIn.close();
            } catch (IOException e) {

            }
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException e) {

            }

        }
        return result;
    }

    /**
     * Copies until end of stream in 4096-byte chunks, flushing after each one, and returns the
     * byte total; e.g. a 10000-byte input makes writes of 4096, 4096 and 1808 and returns 10000.
     */
    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        long count = 0;
        int n = 0;
        byte[] buffer = new byte[1024 * 4];

        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            output.flush();
            count += n;
        }
        output.flush();
        return count;
    }
    
    /**
     * Status stays ERR_UNKNOWN when no certificate is installed and the message is not marked
     * signed; otherwise it is the last native result, possibly SUCESS_GET_CERT, a value forced to
     * SUCCESS, or ERR_IO_EXCEPTION for caught I/O and MIME parse errors.
     */
    public int parse(Context mContext, long mMessageRid, InputStream mailInputStream, boolean isNDR) {
        int status = NativeSMIME.ERR_UNKNOWN;
        final Message message = new Message(mContext, mMessageRid);

        InputStream emailInputStream = null;
        File outFile = null;
        File verifyOutFile = null;
        File workFile = null;
        try {
            boolean certInstalled = message.certInstall();
            File cacheDir = mContext.getCacheDir();
            String workFilePrefix = "smime";
            // Three cache temp files hold the prepared input, the decrypted output and the
            // verified output; all are deleted in finally whatever the outcome.
            workFile = File.createTempFile(workFilePrefix, null, cacheDir);
            outFile = File.createTempFile(workFilePrefix+"_out", null, cacheDir);
            verifyOutFile = File.createTempFile(workFilePrefix+"_verify_out", null, cacheDir);

            // NDR input is copied as is; other input is base64-wrapped under enveloped-data
            // headers so the native decrypter receives a MIME S/MIME part.
            if(isNDR)
                prepareSMIME_NDR(workFile, mailInputStream);
            else
                prepareMIME(workFile, mailInputStream);

            // Checked once up front: when the database already holds a signer certificate for this
            // row, a new one is not saved and the signing flag stays true.
            boolean bSaveCertFile = message.isExistSignatureCert();
            if(certInstalled) {
                String myPemFile = message.getCertPemPath();

                // First path: a certificate is installed, so decryption is tried first on the
                // wrapped input.
                status = decryptMailByCMS(myPemFile, workFile.getAbsolutePath(), outFile.getAbsolutePath());
                if(status == SUCCESS) {
                    mIsDecryptionMail = true;

                    // The decrypted content may itself be signed; the first attempt passes an
                    // empty chain file.
                    status = verifySignedDataAndGetSigningCert(outFile.getAbsolutePath(), "", verifyOutFile.getAbsolutePath(), bSaveCertFile);
                    // A too-long ASN.1 error triggers one retry after generateEMLFile rewraps the
                    // decrypted data as base64 signed-data; this retry passes the installed PEM
                    // path as the chain file.
                    if(status == ERR_ASN1_GET_ERROR_TOO_LONG){
                        boolean ret = generateEMLFile(mContext, outFile);
                        if(ret){
                            Log.d("NativeSMIME", "generateEMLFile");
                            status = verifySignedDataAndGetSigningCert(outFile.getAbsolutePath(), myPemFile, verifyOutFile.getAbsolutePath(), bSaveCertFile);
                        }
                    }
                    if(status == SUCCESS || status == SUCESS_GET_CERT) {
                        mIsSigningMail = true;	
                        // When no certificate is stored yet, the signing flag becomes whether a
                        // .pem written beside the verification output was found.
                        if(bSaveCertFile == false)
                        	mIsSigningMail = message.saveSignatureCert(verifyOutFile);
                        emailInputStream = fullStream(verifyOutFile.getAbsolutePath());
                    }else{ 
                        // Decryption worked but the content did not verify as signed, so it is
                        // used as plain decrypted mail and status is reported as SUCCESS.
                        status = SUCCESS;
                        emailInputStream = fullStream(outFile.getAbsolutePath());
                    }
                }else if(status == ERR_CMS_DECRYPT) {
                    String inputPemFile = "";
                    boolean bSaveCertFileV = bSaveCertFile;

                    status = verifySignedDataAndGetSigningCert(workFile.getAbsolutePath(), inputPemFile, verifyOutFile.getAbsolutePath(), bSaveCertFileV);
	                    if(status == ERR_ASN1_GET_ERROR_TOO_LONG){
	                        boolean ret = generateEMLFile(mContext, workFile);
	                        if(ret){
	                            Log.d("NativeSMIME", "generateEMLFile");
	                            status = verifySignedDataAndGetSigningCert(workFile.getAbsolutePath(), inputPemFile, verifyOutFile.getAbsolutePath(), bSaveCertFileV);
	                        }
	                    }

                    if(status == SUCCESS || status == SUCESS_GET_CERT) {
                        mIsSigningMail = true;
                        if(bSaveCertFile == false)
                            mIsSigningMail = message.saveSignatureCert(verifyOutFile);

                        emailInputStream = fullStream(verifyOutFile.getAbsolutePath());

                        // After verification the unwrapped content is tried for decryption; on
                        // success the verified stream is closed before being replaced by the
                        // decrypted one.
                        int decryptStatus = decryptMailByCMS(myPemFile, verifyOutFile.getAbsolutePath(), outFile.getAbsolutePath());
                        if(decryptStatus == SUCCESS) {
                            mIsDecryptionMail = true;
                            emailInputStream.close();
                            emailInputStream = fullStream(outFile.getAbsolutePath());
                        }
                    }else // But, error at verifySignedData 
                        SMIME_ERR_Print(mContext, status);

                } else {
                    // Any other decryption error is only logged and returned; no stream is set, so
                    // the message row is not updated.
                    SMIME_ERR_Print(mContext, status);
                }
            } else if (message.isSMIMESigned()) {

                // Third path: no certificate, but message_type marks the mail as signed, so only
                // verification runs, with the same one-time rewrap retry.
                status = verifySignedDataAndGetSigningCert(workFile.getAbsolutePath(), "", verifyOutFile.getAbsolutePath(), bSaveCertFile);
                if(status == ERR_ASN1_GET_ERROR_TOO_LONG){
                    boolean ret = generateEMLFile(mContext, workFile);
                    if(ret){
                        Log.d("NativeSMIME", "generateEMLFile");
                        status = verifySignedDataAndGetSigningCert(workFile.getAbsolutePath(), "", verifyOutFile.getAbsolutePath(), bSaveCertFile);
                    }
                }
                if(status == SUCCESS || status == SUCESS_GET_CERT) {
                    mIsSigningMail = true;
                    if(bSaveCertFile == false)
                    	mIsSigningMail = message.saveSignatureCert(verifyOutFile);
                    emailInputStream = fullStream(verifyOutFile.getAbsolutePath());
                }
            }

            // A null stream means neither decryption nor verification produced content, leaving
            // the message row unchanged.
            if(emailInputStream != null){
                EmlParser parser = EmlParser.createSMIME(mContext, mMessageRid, Account.getFolderOnSdcard(), false);
                parser.useAttachment(true);
                parser.parse(emailInputStream);
                Email email =parser.getResult();

                // The parsed body replaces the stored one; this fresh ContentValues never holds
                // mime_size, so -1 is written, and mime_data is cleared.
                final ContentValues cv = new ContentValues();
                cv.put("body", email.getBody());
                cv.put("body_truncated", 0);
                cv.put("body_type", 2);
                if (!cv.containsKey("mime_size")) {
                    cv.put("mime_size", -1);
                }
                cv.putNull("mime_data");

                boolean hasAttachment = email.hasAttachment();
                message.update(cv,hasAttachment);
            }
        } catch (FileNotFoundException e) {
            status = NativeSMIME.ERR_IO_EXCEPTION;
            e.printStackTrace();
        } catch (IOException e) {
            status = NativeSMIME.ERR_IO_EXCEPTION;
            e.printStackTrace();
        } catch (MimeTypeFormatException e) {
            status = NativeSMIME.ERR_IO_EXCEPTION;
            e.printStackTrace();
        } catch (MimeParserException e) {
            status = NativeSMIME.ERR_IO_EXCEPTION;
            e.printStackTrace();
        } finally {
            if(workFile != null)
                workFile.delete();
            if(outFile != null)
                outFile.delete();
            if(verifyOutFile != null)
                verifyOutFile.delete();
            if(emailInputStream != null) {
                try {
                    emailInputStream.close();
                } catch(Exception e) {}
            }
        }
        return status;
    }


    /**
     * Only logs the named error under the SMIME tag; the context argument is not used.
     */
    private void SMIME_ERR_Print(Context mContext, int status) {
        String errStr = getErrStatus(status);
        Log.w("SMIME", "SMIME_ERR_Print errValue:"+errStr);

    }

    
    /**
     * Opens a buffered stream on the path; the caller is responsible for closing it.
     */
    private static BufferedInputStream fullStream(String fname) throws IOException {
        BufferedInputStream bIS = new BufferedInputStream(new FileInputStream(fname));
        return bIS;
    }  

    /**
     * Writes fixed enveloped-data headers as UTF-8 bytes, then streams the base64 of the whole
     * input after them; both streams are closed on success and again quietly in finally, so an
     * exception still releases them.
     */
    private void prepareMIME(File workFile, InputStream workIo) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(workFile);
        try {
            StringBuffer buff = new StringBuffer();
            buff.append("MIME-Version: 1.0\r\n");
            buff.append("Content-Disposition: attachment; filename=\"smime.p7m\"\r\n");
            buff.append("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n");
            buff.append("Content-Transfer-Encoding: base64\r\n\r\n");

            String headerString = buff.toString();
            byte[] data = headerString.getBytes("UTF-8");
            fos.write(data);

            org.apache.commons.codec.binary.Base64OutputStream out = 
                new org.apache.commons.codec.binary.Base64OutputStream(fos);

            IOUtils.copy(workIo, out);
            // Closing the commons-codec encoder writes its last padded block and also closes fos.
            out.close();

            fos.flush();
            fos.close();
            workIo.close();
        } finally {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(workIo);
        }
    }

    /**
     * NDR content is copied byte for byte into workFile with no headers added.
     */
    private void prepareSMIME_NDR(File workFile, InputStream workIo) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(workFile);
        try {
            IOUtils.copy(workIo, fos);
            fos.flush();
            fos.close();
            workIo.close();
        } finally {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(workIo);
        }
    }
    
    /**
     * Native entry points in the library loaded above; parse uses only decryptMailByCMS and
     * verifySignedDataAndGetSigningCert and compares their results with the status codes above.
     */
    public native int signingMail(String fileIn, String myPemFile, String fileOut);
    public native int signingMailbyCMS(String myPemFile, String fileIn, String fileOut);
    public native int signingMailbyCMSaddHead(String myPemFile, String fileIn, String fileOut, String header);
    public native int verifySignedDataAndGetSigningCert(String buff, String chainFile, String fileOut, boolean certSave);
    public native int decryptMailByCMS(String certPemFile, String inputFile, String outputFile);
    public native int decryptReceipt(String inputFile, String pemFile, String outputFile);
    public native int encryptSMIMEbyCMSaddHead(String fileIn, String fileOut, String header, String repPemFile, int repPemCount);
    public native int createPKCS12toPEM(String pkcs12File, String src, String pemOutFile);
    public native int installPKCS12(String pkcs12File, String src, String keyOutFile, String certOutFile, String caCertOutFile, String pemOutFile);
    public native int UnitTestFunc(String arg1);
    
    /**
     * Set by parse and combined by getFlags; both start false on each new instance.
     */
    private boolean mIsSigningMail = false;
    private boolean mIsDecryptionMail = false;
    
    /**
     * Packs two two-valued states into one int: 1 when signed or 2 when not, 4 when decrypted or 8
     * when not; e.g. signed but not decrypted gives 1|8 = 9.
     */
    public int getFlags() {
        return (mIsSigningMail?1:2 ) | 
            (mIsDecryptionMail?4:8);    	
    }
    
    /**
     * Writes getFlags() to smime_flags on the message row; a rid of -1 skips the update.
     */
    public void updateFlags(Context mContext, long mMessageRid) {
        ContentResolver resolver = mContext.getContentResolver();

        if (mMessageRid != -1L) {
            ContentValues cv = new ContentValues();
            cv.put("smime_flags", getFlags());

            Uri uri = EasEmail.Messages.CONTENT_URI;
            resolver.update(ContentUris.withAppendedId(uri, mMessageRid), cv, null, null);
        }
    }

    /**
     * Wraps one message row in the EAS provider together with the path of the currently selected
     * certificate PEM, fixed at construction.
     */
    static final class Message {
        private final Context mContext;
        private long mMessageRid;
        
        private File mPemFile = null;
        
        public Message(Context context, long messageRid){
            mContext = context;
            mMessageRid = messageRid;
            // certInstall later only checks whether this file exists.
            String certPEM = SMimeManager.getInstance().getCurCertPEMPath(context);
            mPemFile = new File(certPEM);
        }
        
        /**
         * Reads info_bits, sets or clears the attachment bit, and writes it together with cv in a
         * single update; an empty cv or a missing row writes nothing.
         */
        public void update(ContentValues cv, boolean isAttachment) {
            ContentResolver resolver = mContext.getContentResolver();

            Uri uri = EasEmail.Messages.CONTENT_URI;

            if(cv.size()>0){
                Cursor cursor = resolver
                        .query(ContentUris.withAppendedId(uri,
                                mMessageRid),
                                new String[] { "info_bits" },
                                null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int flag = cursor.getInt(0);
                        // bit 2 marks a message with attachments
                        if (!isAttachment) {
                            flag &= ~2;
                        } else {
                            flag |= 2;
                        }
                        cv.put("info_bits", flag);
                        resolver.update(ContentUris.withAppendedId(uri,
                                mMessageRid), cv, null, null);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }

            }
        }

        /**
         * True only when the row's message_type is 3; a missing row gives false. The query filters
         * both by the id appended to the URI and by an _id selection.
         */
        public boolean isSMIMESigned() {
            ContentResolver resolver = mContext.getContentResolver();

            Uri uri = EasEmail.Messages.CONTENT_URI;
            Cursor cursor = resolver
                .query(ContentUris.withAppendedId(uri,
                                                  mMessageRid),
                       new String[] { "message_type" },
                       "_id=" + mMessageRid, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int type = cursor.getInt(0);
                    if(type == 3){
                        return true;
                    }
                }
            } finally {
                if(cursor!= null){
                    cursor.close();
                }
            }

        	return false;
        }
        
        public boolean certInstall() {
            return mPemFile.exists();
        }

        public boolean isExistSignatureCert() {
            return SignatureInfo.getSignCertByDB(mContext, mMessageRid)!=null;
        }
        
        private String getCertPemPath() {
            return mPemFile.getAbsolutePath();
        }

        /**
         * Reads the file into an array sized from file.length() with one read call; any exception
         * returns null.
         */
        public static byte[] readFile(File file) { 
            byte[] body = null; 
            try { 
                int len = (int) file.length(); 
                byte buf[] = new byte[len]; 
                FileInputStream fin = new FileInputStream(file); 
                fin.read(buf); 
                body = buf; 
                fin.close(); 
            } catch (Exception e) { 
                body = null; 
            } 
            return body; 
        }

        /**
         * Decodes the file bytes with the platform default charset; returns null when reading
         * failed.
         */
        public static String fileMimeDataToString(File file) {
            byte[] mime_data = Message.readFile(file);
            if (mime_data == null) {
                return null;
            }
            String mimeData = new String(mime_data);
            return mimeData;
        }
        
        /**
         * Looks for a file named as the verification output plus ".pem", e.g.
         * smime_verify_out123.tmp.pem, stores its text in signature_cert and deletes it. Returns
         * true whenever that file existed, even when reading it gave null and nothing was stored.
         */
        private boolean saveSignatureCert(File verifyOutFile) {
            boolean result = false;
          
        	File certFile = new File(verifyOutFile.getAbsolutePath()+".pem");
        	if(certFile.exists()) {
        		result = true;
        		try {
	        		String mimeData = Message.fileMimeDataToString(certFile);
	        		ContentValues cv = new ContentValues();
	                ContentResolver resolver = mContext.getContentResolver();

                    if(mimeData!=null) {
	                    cv.put("signature_cert", mimeData);      	                    
	                    resolver.update(ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI,
	                                                               mMessageRid), cv, null, null);
                    }
        		} finally {
        			certFile.delete();
        		}
        	}
            return result;
        }        
    }


}
