/*
 * Single-method callback delivering a URL string and a command string.
 */
package com.netease.unisdk.gmbridge5.utils.imgupload;

public interface IUploadFinishListener {
    public void onFinish(String url, String cmd);
}
