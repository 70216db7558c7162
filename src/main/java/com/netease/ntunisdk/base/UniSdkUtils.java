/*
 * Static helpers: log wrappers over android.util.Log where only the debug level depends on a flag,
 * and device and network checks read from Build and ConnectivityManager.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class UniSdkUtils {
    /** debug logs are written only when the game turns this on (SdkBase.setDebugMode) */
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) {
            // String.valueOf turns a null message into the text "null", so Log always gets a
            // string.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        // Info, warn and error logs are written whatever isDebug is.
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getMobileVersion() {
        return Build.VERSION.RELEASE;
    }

    /** NetEase's own MuMu emulator names itself in the build properties */
    public static boolean isMuMu() {
        // Four Build fields are joined and lowercased with Locale.US, so neither letter case nor
        // the device's locale changes the substring match.
        String props = (Build.MODEL + "|" + Build.PRODUCT + "|" + Build.DEVICE + "|" + Build.MANUFACTURER)
                .toLowerCase(Locale.US);
        return props.contains("mumu") || props.contains("netease");
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives false; an active one counts only when it is connected.
        return info != null && info.isConnected();
    }
}
