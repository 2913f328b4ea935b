/*
 * Encrypts and decrypts message bodies and file streams with a DES key stored as a serialized
 * object file in the app's private "secure" directory. initialize must run first: it keeps the
 * policy preferences, fixes the key file location, and loads the key or generates and writes a new
 * one. getKey loads the key lazily from that file. The body helpers act only when the account
 * policy asks for device encryption and WrapProvisionSettings.isSDKWithHoneyComb() is false; a
 * cipher error leaves the input unchanged. The file helpers fall back to a plain copy when no key
 * or cipher is available.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;

import org.apache.http.util.EncodingUtils;

public class DataEncryption {
    /**
     * Cached key shared by all callers; set by initialize or getKey, and null until a key file is
     * read or a new key is written.
     */
    private static Key mKey;

    private static final String DEFAULT_KEY_FILE_PATH = "secure";

    private static final String DEFAULT_KEY_FILE_NAME = "SecretKey.ser";

    private static final String DEFAULT_KEY_FILE_FULL_PATH = "/data/data/com.rentebex.sonyericsson.mail/app_secure/";

    private static final String DEFAULT_ALGORITHM = "DES";

    private static final String DEFAULT_TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private static final String SECRET_FIELD_NAME = "body";

    /**
     * ISO-8859-1 maps each byte 0 to 255 to exactly one char and back, so cipher bytes survive
     * being stored as a String.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private static final int BUFFER_SIZE = 4096;

    private static final boolean SHOW_LOG = false;

    private static final String TAG = "ENCRYPTION";

    /**
     * Set in initialize; until then useEncryptionDevice and useEnCryptionStorage both return
     * false.
     */
    private static PolicyPreferences mPolicy;

    /**
     * Key file location chosen in initialize; getKey falls back to the fixed full path when
     * initialize has not run yet.
     */
    private static File sKeyFile;

    /**
     * Tells getDecryptAttachment how to read its arguments: the plain file name, the first path
     * segment of the content URI, or the path of a file URI.
     */
    public static final int PATH_TYPE_FILE_NAME = 0;

    public static final int PATH_TYPE_CONTENT_URI = 1;

    public static final int PATH_TYPE_FILE_URI = 2;

    public static synchronized void initialize(Context context) {
        if (mPolicy == null) {
            mPolicy = PolicyPreferences.getDefault(context);
        }

        if (sKeyFile == null) {
            sKeyFile = new File(context.getDir(DEFAULT_KEY_FILE_PATH, 0)
                    + File.separator + DEFAULT_KEY_FILE_NAME);
        }

        // A new key is made only when none is cached and none can be read from the file.
        if (mKey == null && !getKey()) {
            File keyFile = sKeyFile;

            try {
                KeyGenerator keyGen = KeyGenerator.getInstance(DEFAULT_ALGORITHM);
                SecureRandom random = new SecureRandom();
                keyGen.init(random);

                mKey = keyGen.generateKey();

                FileOutputStream fileOut = new FileOutputStream(keyFile);
                try {
                    ObjectOutputStream keyOut = new ObjectOutputStream(fileOut);

                    keyOut.writeObject(mKey);

                    keyOut.close();
                } finally {
                    fileOut.close();
                }
            } catch (Exception ex) {
                // On any failure the key is cleared, so nothing is encrypted with a key that might
                // not have reached the file.
                mKey = null;
                ex.printStackTrace();
            }
        }
    }

    public static void transEncryptBodyData(ContentValues values) {
        // Replaces the body value in place, and only when that key is present and the policy
        // requires encryption.
        if (values.containsKey(SECRET_FIELD_NAME) && useEncryptionDevice()) {
            String data = values.getAsString(SECRET_FIELD_NAME);
            values.put(SECRET_FIELD_NAME, encryptData(data));
        }
    }

    /**
     * When the policy is off, or the data is null, the value is returned as given.
     */
    public static String transDecryptBodyData(String data) {
        if (useEncryptionDevice()) {
            if (data != null) {
                data = decryptData(data);
            } else {
                data = null;
            }
        }
        return data;
    }

    /**
     * Returns the input unchanged when there is no key, when the text is empty, or when the cipher
     * throws. Example: a 5-byte body is padded by PKCS5 to one 8-byte DES block and comes back as
     * an 8-char string. Both ways use the platform default charset for the plain text.
     */
    private static String encryptData(String str) {
        if (getKey()) {
            byte[] result = null;

            try {
                Cipher cipher = Cipher.getInstance(DEFAULT_TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, mKey);
                if (!TextUtils.isEmpty(str)) {
                    result = cipher.doFinal(str.getBytes());
                }
            } catch (Exception ex) {
                return str;
            }

            if (result != null && result.length > 0) {
                str = EncodingUtils.getString(result, DEFAULT_CHARSET);
            }
        }
        return str;
    }

    /**
     * Reverses encryptData: ISO-8859-1 chars back to bytes, decrypt, decode with the default
     * charset. A failed decryption returns the input unchanged.
     */
    private static String decryptData(String str) {
        if (getKey()) {
            byte[] result = null;

            try {
                Cipher cipher = Cipher.getInstance(DEFAULT_TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, mKey);
                if (!TextUtils.isEmpty(str)) {
                    byte[] encrypted = EncodingUtils.getBytes(str, DEFAULT_CHARSET);
                    result = cipher.doFinal(encrypted);
                }
            } catch (Exception ex) {
                return str;
            }

            if (result != null && result.length > 0) {
                str = new String(result);
            }
        }
        return str;
    }

    public static String getDecryptAttachment(Context context, int filePathType, Uri contentUri,
            String filename) {
        // Returns null below API level 8, and also when the helper class fails verification
        // (VerifyError).
        if (checkVerifyAPI()) {
            try {
                return DataEncryptionVerifyAPI.getDecryptAttachment(context, filePathType, contentUri,
                        filename);
            } catch (VerifyError e) {
            }
        }
        return null;
    }

    public static void encodeFileData(InputStream in, OutputStream out) throws IOException {
        // transFileData returns false only before it reads any byte, so the fallback copy starts
        // at the beginning of the stream.
        if (!transFileData(in, out, Cipher.ENCRYPT_MODE)) {
            // encrypt error, do the force to copy.
            copyFile(in, out);
        }
    }

    public static void decodeFileData(FileInputStream in, OutputStream out) throws IOException {
        if (!transFileData(in, out, Cipher.DECRYPT_MODE)) {
            // decrypt error, do the force to copy.
            copyFile(in, out);
        }
    }

    /**
     * Streams through a CipherOutputStream in 4096-byte chunks. Closing it writes the final padded
     * block and also closes out. Read and write errors propagate to the caller.
     */
    public static boolean transFileData(InputStream in, OutputStream out, int mode)
            throws IOException {
        if (getKey()) {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(DEFAULT_TRANSFORMATION);
                cipher.init(mode, mKey);
            } catch (Exception ex) {
                return false;
            }

            CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
            byte[] buffer = new byte[BUFFER_SIZE];
            int r;

            while ((r = in.read(buffer)) >= 0) {
                cipherOut.write(buffer, 0, r);
                cipherOut.flush();
            }

            if (cipherOut != null) {
                cipherOut.flush();
                cipherOut.close();
            }

            return true;
        }

        return false;
    }

    /**
     * Copies until end of stream; neither stream is closed here.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int r;

        while ((r = in.read(buffer)) >= 0) {
            out.write(buffer, 0, r);
            out.flush();
        }
    }

    /**
     * Synchronized with initialize so the key is read from the file by one thread at a time.
     * Returns false when the file is missing or cannot be read.
     */
    private static synchronized boolean getKey() {
        if (mKey != null) {
            return true;
        }

        try {
            File keyFile = sKeyFile != null ? sKeyFile
                    : new File(DEFAULT_KEY_FILE_FULL_PATH + DEFAULT_KEY_FILE_NAME);

            if (!keyFile.exists()) {
                return false;
            } else {
                FileInputStream keyIn = new FileInputStream(keyFile);
                try {
                    ObjectInputStream key = new ObjectInputStream(keyIn);
                    mKey = (Key) key.readObject();
                    key.close();
                } finally {
                    keyIn.close();
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Looks only at the account policy's encryptDevice flag.
     */
    private static boolean useEncryptionDevice() {
        boolean useEncryption = false;

        if (mPolicy != null) {
            PolicyPreferences.PolicyProperty property = mPolicy.getAccoutPolicy();
            useEncryption = property.encryptDevice && !WrapProvisionSettings.isSDKWithHoneyComb();
        }
        return useEncryption;
    }

    /**
     * True if either the account policy or the device policy asks for encrypted storage.
     */
    public static boolean useEnCryptionStorage() {
        if (mPolicy != null) {
            PolicyPreferences.PolicyProperty property = mPolicy.getAccoutPolicy();
            if (property.encryptStorage) {
                return true;
            }

            property = mPolicy.getDevicePolicy();
            if (property.encryptStorage) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkVerifyAPI() {
        // Build.VERSION.SDK is the API level as a string; 8 or higher passes.
        return Integer.parseInt(Build.VERSION.SDK) >= 8;
    }
}
