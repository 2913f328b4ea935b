/*
 * Transforms strings in two reversible ways, all through static, stateless methods. encode and
 * decode need no key: they apply Base64 and then XOR each char with 0xFFFF and reverse the order.
 * encrypt and decrypt use an AES Cipher keyed from a class constant, and carry the ciphertext as
 * lowercase hex. asHex and toBinArray do that hex conversion and are called only by encrypt and
 * decrypt.
 */
package com.rentebex.sonyericsson.mail.engine;

import org.apache.commons.codec.binary.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

/*
 * Reversible obfuscation (encode/decode) and AES encryption (encrypt/decrypt) of strings.
 */
public class Password {

    /**
     * Its bytes become the AES key in skeySpec on every call, so text from encrypt can be read
     * back by decrypt only while this constant stays the same.
     */
    private static final String secureKey = ""; // your secure key here
    // Made when AES is used (old databases only): an empty key must not stop encode/decode.
    private static SecretKeySpec skeySpec() { return new SecretKeySpec(secureKey.getBytes(), "AES"); }

    public static String encode(String str) {
        byte[] bytes = str.getBytes();
        byte[] base64_bytes = Base64.encodeBase64(bytes);
        String base64_encoded = new String(base64_bytes);

        /* XOR each character against 0xFFFF, reversing the order */
        int length = base64_encoded.length();
        char[] reversed_xor = new char[length];
        for (int i = 0; i < length; i++) {
            // The char at i lands at length-i-1 after XOR. For "ab", whose Base64 is "YWI=", 'Y'
            // (0x59) becomes 0xFFA6 in the last slot, and the first slot holds the XOR of '='.
            reversed_xor[length - i - 1] = (char) (0xFFFF ^ base64_encoded.charAt(i));
        }

        return String.valueOf(reversed_xor);
    }

    public static String decode(String encoded) {
        /* Perform a reversed xor against 0xFFFF */
        int length = encoded.length();
        char[] reversed_xor = new char[length];
        for (int i = 0; i < length; i++) {
            // Reversing and XOR with 0xFFFF each undo themselves, so running the same loop that
            // encode uses restores the Base64 text.
            reversed_xor[length - i - 1] = (char) (0xFFFF ^ encoded.charAt(i));
        }

        // After the loop the chars are Base64 ASCII again, so the default-charset bytes match what
        // encode produced.
        byte[] base64_bytes = String.valueOf(reversed_xor).getBytes();
        byte[] bytes = Base64.decodeBase64(base64_bytes);

        return new String(bytes);
    }

    /**
     * Encrypts the text with AES and returns it as a hex string.
     * 
     * @param text
     *            text to encrypt
     * @return encrypted text in hex
     */
    public static String encrypt(String text) {

        // A null input is rejected before any Cipher work.
        if (text == null) {
            throw new NullPointerException("input string is null");
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            // Assert.fail throws AssertionFailedError, so a failed getInstance never reaches init
            // with a null cipher.
            Assert.fail(e.getMessage());
        } catch (NoSuchPaddingException e) {
            Assert.fail(e.getMessage());
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec());
        } catch (InvalidKeyException e) {
            Assert.fail(e.getMessage());
        }

        byte[] encrypted = null;

        try {
            encrypted = cipher.doFinal(text.getBytes());
        } catch (IllegalBlockSizeException e) {
            Assert.fail(e.getMessage());
        } catch (BadPaddingException e) {
            Assert.fail(e.getMessage());
        }

        return asHex(encrypted);
    }

    /**
     * Decrypts a hex string produced by {@link #encrypt(String)}.
     * 
     * @param encrypted
     *            text to decrypt
     * @return decrypted text
     */
    public static String decrypt(String encrypted) {

        if (encrypted == null) {
            throw new NullPointerException("encrypted string is null");
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

        byte[] original = null;

        try {
            original = cipher.doFinal(toBinArray(encrypted));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            // Corrupt or truncated ciphertext surfaces as IllegalArgumentException, while setup
            // failures still go through Assert.fail.
            throw new IllegalArgumentException(e);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }

        return new String(original);
    }

    private static String asHex(byte[] buf) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // The byte is masked to 0..255, and values below 0x10 get a leading zero so each byte
            // is exactly two digits. For example, 10 becomes "0a" and -1 becomes "ff".
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strbuf.toString();
    }

    private static byte[] toBinArray(String hexStr) {
        byte[] bArray = new byte[hexStr.length() / 2];

        for (int i = 0; i < (hexStr.length() / 2); i++) {
            // Each pair of chars is read as two hex nibbles. "ff" gives 15<<4|15 = 255, stored as
            // byte -1. A trailing odd char is ignored, and a non-hex char throws
            // NumberFormatException.
            byte firstNibble = Byte.parseByte(hexStr.substring(2 * i, 2 * i + 1), 16);
            byte secondNibble = Byte.parseByte(hexStr.substring(2 * i + 1, 2 * i + 2), 16);
            int finalByte = (secondNibble) | (firstNibble << 4);
            bArray[i] = (byte) finalByte;
        }

        return bArray;
    }

}
