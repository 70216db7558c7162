/*
 * Helpers for the request clients: building URL-encoded query strings, checking connectivity
 * through ConnectivityManager, and draining an input stream into a byte array. Exceptions during
 * the connectivity lookup are logged through SdkUtils rather than thrown, and an unknown network
 * state counts as available, so requests still go ahead.
 */
package com.netease.mcount.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.mcount.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class NetworkUtils {

    /**
     * UTF-8 is a charset every Java platform must support, so the null return is not reached in
     * practice.
     */
    static String buildQuery(ArrayList<NameValue> params) {
        try {
            return buildQuery(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Encodes each pair with URLEncoder and joins them with '&', e.g. (a,1),(q,"x&y") gives
     * a=1&q=x%26y. An empty list gives an empty string.
     */
    static String buildQuery(ArrayList<NameValue> params, String encoding) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            NameValue param = params.get(i);
            boolean first = (i == 0);
            if (!first) result.append("&");

            result.append(URLEncoder.encode(param.getName(), encoding)).append("=").append(URLEncoder.encode(param.getValue(), encoding));
        }

        return result.toString();
    }

    /**
     * getActiveNetworkInfo2 only returns info that is already available, so false here means an
     * active network that is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = getActiveNetworkInfo2(context);
            // A missing network info throws here and is treated as available
            if ((!info.isAvailable()) || (!info.isConnected())) {
                return false;
            } else {
                return true;
            }
        } catch (NullPointerException e) {
            SdkUtils.handleError(e);
            return true;
        }
    }

    /**
     * Reads in 16 KB chunks until end of stream. The stream is not closed here; that is left to
     * the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        int count;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[16 * 1024];
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, count);
        }

        bos.flush();
        return bos.toByteArray();
    }

    /**
     * Returns null when no network is active, when the active one is unavailable, or when the
     * lookup throws, for example a SecurityException. Each exception is logged through SdkUtils.
     */
    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        NetworkInfo localNetworkInfo = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
            localNetworkInfo = manager.getActiveNetworkInfo();
            if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable())) {
                return localNetworkInfo;
            }
        } catch (SecurityException e) {
            SdkUtils.handleError(e);
        } catch (NullPointerException e) {
            SdkUtils.handleError(e);
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
        return null;
    }
}
