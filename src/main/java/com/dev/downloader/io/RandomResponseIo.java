/*
 * Resume handler: a 416 means the temp file already holds everything, so bytesRead is taken from
 * its length; otherwise write appends on 206 and overwrites from the start on any other status.
 */
package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 断点续传：206 时接在临时文件之后写；服务器不支持 Range（200）时从头写；
 * 416 表示请求的起点已到文件末尾，临时文件已完整
 */
public class RandomResponseIo extends SinkResponseIo {

    RandomResponseIo(ItemTask parent) {
        super(parent);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        if (416 == response.code()) {
            ref.bytesRead = ref.downFile.tmpFileLength();
            response.close();
            return true;
        }
        return write(response, 206 == response.code());
    }
}
