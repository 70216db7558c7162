/*
 * Lazily created singleton whose finish writes the storage.finish marker into InitProxy's upload
 * directory.
 */
package com.netease.androidcrashhandler.util;

import com.netease.androidcrashhandler.init.InitProxy;

/**
 * 信息写入文件的收尾：写完后在上传目录放一个结束标记，上传方见到标记才会取走这一批文件
 */
public class StorageToFileProxy {
    public static final String FINISH_FILE = "storage.finish";
    private static StorageToFileProxy sStorageToFileProxy;

    private StorageToFileProxy() {
    }

    public static synchronized StorageToFileProxy getInstances() {
        if (sStorageToFileProxy == null) {
            sStorageToFileProxy = new StorageToFileProxy();
        }
        return sStorageToFileProxy;
    }

    public void finish() {
        LogUtils.i("trace", "StorageToFileProxy [finish] start");
        // The marker holds the current time in milliseconds, and append false overwrites any
        // earlier marker. A null upload path makes str2File throw NullPointerException.
        CUtil.str2File(String.valueOf(System.currentTimeMillis()), InitProxy.getInstance().sUploadFilePath, FINISH_FILE, false);
    }
}
