/*
 * Sends debug and error messages to Android's Log under the caller's tag, and a null message is
 * logged as "null".
 */
package com.netease.ntunisdk.external.protocol.utils;

import android.util.Log;

/** the protocol library's log */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
