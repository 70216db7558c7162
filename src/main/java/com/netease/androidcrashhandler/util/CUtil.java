/*
 * Helper that writes a string to a file: str2File creates the directory if needed, writes the text
 * as UTF-8, and reports the outcome as a boolean instead of throwing.
 */
package com.netease.androidcrashhandler.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CUtil {
    private static final String TAG = "CUtil";

    /**
     * 把字符串写到 dir/name，append 为 true 时追加
     */
    public static boolean str2File(String str, String dir, String name, boolean append) {
        File parent = new File(dir);
        // The result of mkdirs is not checked. If the directory still cannot be made, opening the
        // stream throws, and the method returns false. A null dir throws NullPointerException from
        // File, and that is not caught.
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            // With append false an existing file is truncated; with true, the text goes at its
            // end.
            fos = new FileOutputStream(new File(parent, name), append);
            fos.write(str.getBytes("UTF-8"));
            fos.flush();
            return true;
        } catch (IOException e) {
            LogUtils.w(TAG, "CUtil [str2File] IOException=" + e.toString());
            return false;
        } finally {
            // The close runs on both paths, and a failing close is only logged, so it does not
            // change the returned result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, "CUtil [str2File] close IOException=" + e.toString());
                }
            }
        }
    }
}
