/*
 * Byte helpers shared by the stores: lower-case hex, the MD5 digest, secure random bytes, reading
 * a stream to its end, and URL-safe Base64 text. Each helper that takes an array, stream or string
 * returns null for null input. The ones that can fail return null instead of throwing.
 */
package com.netease.mpay.oversea.storage;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ByteCodec {

    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Each byte gives two digits, high nibble first. Masking with 0x0f undoes sign
            // extension, so byte -1 becomes "ff" instead of a negative index.
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    public static byte[] md5(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static byte[] randomBytes(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * Reads in 8 KB chunks until the end of the stream and leaves the stream open. An I/O error
     * discards everything read so far.
     */
    public static byte[] readBytes(InputStream input) {
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return null;
        }
        return output.toByteArray();
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Uses '-' and '_' instead of '+' and '/' and adds no line breaks, but keeps '=' padding.
        // decode below reads the same alphabet.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Malformed text gives null, just as empty or null text does.
            return Base64.decode(data, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
