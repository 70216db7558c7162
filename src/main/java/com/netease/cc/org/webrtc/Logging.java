/*
 * Forwards debug and warning calls to android.util.Log with a prefixed tag, so tag Foo is logged
 * as CCVoice.Foo.
 */
package com.netease.cc.org.webrtc;

import android.util.Log;

public class Logging {
    private static final String PREFIX = "CCVoice.";

    public static void d(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(PREFIX + tag, message);
    }
}
