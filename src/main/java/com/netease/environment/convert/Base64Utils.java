/*
 * Wraps Android Base64 with NO_WRAP, so encoded output has no line breaks, and turns any failure
 * into a logged error plus a null result.
 */
package com.netease.environment.convert;

import android.util.Base64;

public class Base64Utils {
    public Base64Utils() {
    }

    public static byte[] decode(byte[] bytes) {
        byte[] decoded = null;

        try {
            // Malformed Base64 input throws here, and the caller then gets null.
            decoded = Base64.decode(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil2.logError("Base64Utils", e.toString());
        }

        return decoded;
    }

    public static String encode(byte[] json) {
        if (json != null) {
            try {
                byte[] encoded = Base64.encode(json, Base64.NO_WRAP);
                return new String(encoded);
            } catch (Exception e) {
                LogUtil2.logError("Base64Utils", e.toString());
            }
        }

        return null;
    }
}
