/*
 * Returns the MD5 of a string's bytes as lowercase hex, or an empty string if hashing throws.
 */
package com.dev.downloader.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HashUtil {

    public static String calculateMd5(String key) {
        String str = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            // Signum 1 keeps the value non-negative, so toString(16) produces no minus sign.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            str = bigInt.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
