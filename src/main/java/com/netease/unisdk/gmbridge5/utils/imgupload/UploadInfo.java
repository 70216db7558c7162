/*
 * Parses the two query parameters of an upload request into public fields.
 */
package com.netease.unisdk.gmbridge5.utils.imgupload;

import com.netease.unisdk.gmbridge5.utils.UriUtil;

/**
 * 网页发起的上传图片请求（csa/upload/image?url=上传地址&callback=xx）：图片以 multipart 的 file 字段 POST 到 url，
 * 服务器返回的文本交给 js 回调 callback
 */
public class UploadInfo {
    public String url;
    public String callback;

    public static UploadInfo obtain(String remoteUrl) {
        UploadInfo info = new UploadInfo();
        // Either field is null when its parameter is absent: ...?url=U&callback=cb gives url U and
        // callback cb, while leaving out callback leaves it null.
        info.url = UriUtil.getQueryParameter(remoteUrl, "url");
        info.callback = UriUtil.getQueryParameter(remoteUrl, "callback");
        return info;
    }

    @Override
    public String toString() {
        return "UploadInfo{url=" + url + ", callback=" + callback + "}";
    }
}
