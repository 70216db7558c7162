/*
 * Static helpers used across the SDK. They join tracker keys, convert maps to JSON and write debug
 * logs gated by per-tracker config. They also check network and permissions, provide hashing, hex
 * and Base64, and report a clock adjusted by a server time base stored in ConfigManager.
 * logMessage and handleError have empty bodies, so output and errors sent to them produce nothing.
 */
package com.netease.mcount.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.mcount.ConfigManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {

    public static String joinKey(String appKey, String libTag) {
        // For example, ("abc", "lib") gives "abc_lib"; a null part becomes the text "null" through
        // string concatenation.
        return appKey + "_" + libTag;
    }

    public static JSONObject mapToJson(Map<String, Object> p) {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> entry : p.entrySet()) {
            try {
                // Keys are trimmed, so " id" and "id" go to the same JSON key and the later entry
                // wins; an entry that JSONObject rejects is skipped and the rest are kept.
                o.put(entry.getKey().trim(), entry.getValue());
            } catch (JSONException e) {
                SdkUtils.handleError(e);
            }
        }
        return o;
    }

    public static final void logMessage(String msg) {
    }

    public static final void logWithTag(String appKey, String libTag, String msg) {
        // An empty appKey or one shorter than six characters falls through to logMessage.
        // Otherwise the tag is libTag plus the first six characters: libTag "lib" and appKey
        // "abcdef123" give "MCountDebug - libabcdef".
        if (!TextUtils.isEmpty(appKey) && appKey.length() >= 6) {
            ConfigManager manager = ConfigManager.getInstance(appKey, libTag);
            if (manager.debugMode) {
                Log.v("MCountDebug - " + libTag + appKey.substring(0, 6), msg);
            }
        } else {
            logMessage(appKey + " " + msg);
        }
    }

    public static void handleError(Throwable e) {
    }

    public static boolean isHttpDnsDisabled() {
        // Always returns true.
        boolean disabled = true;
        logMessage("isHttpDnsDisabled: " + disabled);
        return disabled;
    }

    public static boolean isWifiConnected(Context ctx) {
        if (hasPermission(ctx, "android.permission.INTERNET")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // Reports Wi-Fi only when an active network exists, is available and has the type
                // name "WIFI"; any exception yields false.
                return activeNetwork != null && activeNetwork.isAvailable() && "WIFI".equals(activeNetwork.getTypeName());
            } catch (Exception e) {
                handleError(e);
            }
        } else {
            logMessage("lost permission: android.permission.INTERNET");
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            handleError(e);
        }
        return false;
    }

    public static byte[] md5(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Returns null when MD5 is unavailable, so callers have to handle a null digest.
            return null;
        }
        digest.update(bytes);
        return digest.digest();
    }

    public static long getCorrectedTime() {
        // A base of zero or less means no server time is recorded, so the device clock is used.
        if (ConfigManager.serverTimeBase <= 0) {
            return System.currentTimeMillis();
        }
        long sincePowerOn = SystemClock.elapsedRealtime();
        // Adds the time elapsed since the base was recorded to the server time. For example, base
        // 1,000,000, elapsed base 5,000 and current elapsed 8,000 give 1,003,000, and changes to
        // the device clock do not affect the result.
        return ConfigManager.serverTimeBase + sincePowerOn - ConfigManager.elapsedTimeBase;
    }

    public static String base64Encode(String str) {
        if (str == null) {
            return null;
        }
        return Base64Coder.encode(str.getBytes(), Base64.NO_WRAP);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps values in 0..255 so negative bytes don't sign-extend; one-digit values
            // get a leading zero, so 0x0a becomes "0a".
            digital = bytes[i] & 0xff;
            if (Integer.toHexString(digital).length() == 1) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    public static String formatCurrentTime() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which isn't
        // thread-safe, is shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(new Date(getCorrectedTime()));
    }

    public static String base64Decode(String str) {
        if (str == null) {
            return null;
        }
        return new String(Base64Coder.decode(str, Base64.NO_WRAP));
    }

    public static boolean classExists (String name) {
        try{
            Class.forName(name);
            return true;
        }catch (Exception e){
            return false;
        }catch (Throwable t){
            handleError(t);
        }
        return false;
    }
}
