/*
 * Encrypts strings with AES in CBC mode without cipher padding, and converts between byte arrays
 * and lowercase hex text. The constructor fixes the key and IV, and each encrypt or decrypt call
 * re-initialises the shared cipher. Before encrypting, plaintext is space-padded to whole 16-byte
 * blocks, so decrypted bytes still end in those spaces.
 */
package com.belrazo.meetsdk.util;

import com.belrazo.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncodeDecode
{
    private static final String TAG = "AESEncodeDecode";
    private String key;
    private Cipher cipher;
    private SecretKeySpec secretKey;
    private IvParameterSpec iv;
    /**
     * Both strings become raw bytes in the platform charset. Standard CBC needs a 16-byte IV and a
     * 16, 24 or 32-byte AES key, otherwise cipher.init throws later.
     */
    public AESEncodeDecode(String key, String iv) throws Exception {
        if(null == key || null == iv) {
            throw new Exception("Key is null");
        } else {
            this.iv = new IvParameterSpec(iv.getBytes());
            this.key = key;
            secretKey = new SecretKeySpec(this.key.getBytes(), "AES");
            try {
                // If this lookup fails the error is only logged and cipher stays null, so encrypt
                // and decrypt then fail inside their try blocks and rethrow a wrapped Exception.
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } catch (GeneralSecurityException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }
    /**
     * Each byte becomes two lowercase hex digits; for example 0x0A gives "0a" and -1 gives "ff".
     */
    public static String bytesToHex(byte[] digest) {
        if(null == digest)
            return null;

        String whashstr = "";
        for (int ir = 0; ir < digest.length; ir++)
        {
            // Values below 16 would print as a single digit, so a leading zero keeps every byte at
            // two characters.
            if(16 > (digest[ir] & 0xFF))
                whashstr = whashstr + "0" + Integer.toHexString(digest[ir] & 0xFF);
            else
                whashstr = whashstr + Integer.toHexString(digest[ir] & 0xFF);
        }
        return whashstr;
    }

    /**
     * Reads two characters per byte, so "0aff" gives {10, -1}; an odd trailing character is
     * ignored and non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexstr) {
        if(null == hexstr)
            return null;
        if(hexstr.length() < 2)
            return null;

        byte[] digest = new byte[hexstr.length()/2];

        for (int ir = 0; ir < digest.length; ir++)
        {
            // parseInt yields 0..255, and the cast wraps 128..255 to negative bytes.
            digest[ir] = (byte)Integer.parseInt(hexstr.substring(ir*2, (ir*2)+2), 16);
        }
        return digest;
    }

    // NoPadding cipher: pad with spaces up to the next 16-byte block
    private static String padWithSpaces(String data) {
        // A 5-byte string gets 11 spaces, making 16 bytes; a 16-byte string gets a full extra
        // block of 16 spaces, making 32.
        int bytes = 16 - (data.getBytes().length % 16);
        int blocks = bytes;
        for (int ir = 0; ir < blocks; ir++) {
            data += (char) 32;
        }
        return data;
    }

    public byte[] encrypt(String plainText) throws Exception {
        if(null == plainText || 0 == plainText.length()) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // Padding must come after the empty check and before doFinal, because NoPadding
            // rejects input that is not a multiple of 16 bytes.
            plainText = padWithSpaces(plainText);
            return (cipher.doFinal(plainText.getBytes()));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
    /**
     * Takes hex text, as produced by bytesToHex, and returns the raw plaintext bytes with the
     * padding spaces still attached.
     */
    public byte[] decrypt(String encryptedText) throws Exception {
        if(null == encryptedText || 0 == encryptedText.length()) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return cipher.doFinal(hexToBytes(encryptedText));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
