/*
 * Copies plain text to the system clipboard, using the ClipData clipboard from Honeycomb on and
 * the legacy text clipboard before it; both paths return true without checking the outcome.
 */
package com.netease.mpay.oversea.h.system;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

public class ClipboardUtil {

    /**
     * The lint suppression covers the newer-API call, which only runs behind the version check.
     */
    @SuppressLint("NewApi")
    public static boolean copyText(Context context, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return setClipData(context, text);
        } else {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            return true;
        }
    }

    @TargetApi(11)
    private static boolean setClipData(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries no label, only the text.
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

}
