/*
 * Singleton whose static sUploadFilePath is shared by all callers and stays null until assigned.
 * StorageToFileProxy writes its marker there.
 */
package com.netease.androidcrashhandler.init;

public class InitProxy {
    private static InitProxy sInitProxy;
    // 待上传文件（anr、message 等）所在目录
    public static String sUploadFilePath = null;

    private InitProxy() {
    }

    public static synchronized InitProxy getInstance() {
        if (sInitProxy == null) {
            sInitProxy = new InitProxy();
        }
        return sInitProxy;
    }
}
