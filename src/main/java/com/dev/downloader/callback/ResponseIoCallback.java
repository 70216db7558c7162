/*
 * Contract for reading an OkHttp response into local files; returning true means reading is
 * complete and verification may follow.
 */
package com.dev.downloader.callback;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public interface ResponseIoCallback {

    /**
     * 读取响应并写入
     *
     * @return 返回 true 表示已读取完成，可以进行校验
     */
    boolean onResponse(Call call, Response response) throws IOException;
}
