/*
 * Posts a runnable to the main looper through a new Handler on each call.
 */
package com.netease.mpay.oversea.thirdapi;

import android.os.Handler;
import android.os.Looper;

public class UiThread {
    public static void post2(Runnable r){
        new Handler(Looper.getMainLooper()).post(r);
    }
}
