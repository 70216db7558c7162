/*
 * Static pass-throughs to Android's Base64; the flags argument goes through unchanged and picks
 * options such as wrapping or padding.
 */
package com.netease.mcount.util;

import android.util.Base64;

public class Base64Coder {

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
