/*
 * Runs file deletions on one background thread that starts on first use. The first getInstance
 * call starts a HandlerThread and binds a PicHandler to its looper, and later calls reuse that
 * handler. A DELETE_IMAGE message carries a List in obj, which is passed to
 * FileRelative.deleteFiles away from the caller's thread.
 */
package com.netease.ntunisdk.piclib.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.List;

public class HandlerUtils {
    public static final int DELETE_IMAGE = 1;

    public static class PicHandlerThread extends HandlerThread {
        public PicHandlerThread(String name) {
            super(name);
        }
    }

    public static class PicHandler extends Handler {
        private static final String TAG = "PicHandler";
        private final ThreadUtils.FileRelative fileRelative = new ThreadUtils.FileRelative();
        public static PicHandler instance;
        public static PicHandler getInstance() {
            if (instance == null) {
                synchronized (PicHandler.class) {
                    if (instance == null) {
                        PicHandlerThread thread = new PicHandlerThread("PicHandlerThread");
                        thread.start();
                        instance = new PicHandler(thread.getLooper());
                    }
                }
            }
            return instance;
        }

        private PicHandler(Looper looper) {
            super(looper);
        }

        /**
         * Other message codes are ignored. Any exception, including one from a non-List obj, is
         * logged and not thrown, so the thread keeps running.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case DELETE_IMAGE:
                        fileRelative .deleteFiles((List) msg .obj);
                        break;
                }
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "handleMessage -> e: " + e.getMessage());
            }
        }
    }


}
