package com.rentebex.sonyericsson.mail;

import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the engine, the composer and the updater.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * HMAC-SHA1, keyed by the timestamp, over imei, mcc, model and timestamp in that order, in
     * base64. It holds no key of its own: it only ties the four values of an activation request
     * together.
     */
    public static String createHMACChecksum(String imei, String mcc, String model, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(timestamp.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal((imei + mcc + model + timestamp).getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long getFreeExternalStorageSpace() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static long getFreeInternalStorageSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Turns each LF that has no CR before it into CRLF; "a\nb\r\nc" gives "a\r\nb\r\nc".
     */
    public static String replaceBareLfWithCrlf(String text) {
        return text.replaceAll("(?<!\r)\n", "\r\n");
    }
}
